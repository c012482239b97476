/*
 * Sends each step straight to an engine's method channel and prints what comes back. user()
 * attaches the plugin to a new engine and Robolectric activity and prints every event. send()
 * prints the call, its arguments and the answer, then runs the main looper. The steps depend on
 * their order: both users init and log in before alice calls, and bob answers before either starts
 * video.
 */
package top.obderel.juphoon_flutter

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example, run with `mvn -B test -Dtest=Example`: two engines in one process, each with an
 * Activity and the plugin attached, are two users who make a video call. It prints each call's
 * answer and each event.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  private fun user(name: String): FlutterEngine {
    val engine = FlutterEngine()
    engine.attach(JuphoonFlutterPlugin(), Robolectric.buildActivity(Activity::class.java).setup().get())
    engine.listen("juphoon_flutter/event") { println("$name event: $it") }
    return engine
  }

  private fun FlutterEngine.send(name: String, method: String, vararg arguments: Pair<String, Any>) {
    println("$name $method${arguments.toMap()} -> ${invoke("juphoon_flutter", method, mapOf(*arguments))}")
    // 100 ms of virtual time lets callbacks posted to the main looper, such as login results and
    // call updates, run before the next step.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
  }

  @Test
  fun videoCall() {
    val alice = user("alice")
    val bob = user("bob")
    alice.send("alice", "getPlatformVersion")
    alice.send("alice", "init", "appkey" to "example", "iot" to false)
    bob.send("bob", "init", "appkey" to "example", "iot" to false)
    alice.send("alice", "login", "userId" to "alice", "password" to "secret")
    bob.send("bob", "login", "userId" to "bob", "password" to "secret")
    alice.send("alice", "call", "userId" to "bob", "video" to true)
    bob.send("bob", "answer")
    for ((name, engine) in listOf("alice" to alice, "bob" to bob)) {
      // Each side starts its own camera and takes the other's frames.
      engine.send(name, "startSelfVideo", "width" to 320, "height" to 240, "frameRate" to 10, "angle" to 90)
      engine.send(name, "startOtherVideo")
    }
    alice.send("alice", "muteMicrophone", "mute" to true)
    alice.send("alice", "isMuteMicrophone")
    bob.send("bob", "hold")
    alice.send("alice", "term", "reason" to 0, "description" to "bye")
    alice.send("alice", "logout")
    bob.send("bob", "logout")
    alice.send("alice", "destroy")
  }
}
