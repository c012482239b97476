/*
 * Runs plugin methods as Dart would, through stub engines, and checks the answers and the events.
 * Each User attaches a JuphoonFlutterPlugin to its own engine and Robolectric activity and keeps
 * every event map. The stub SDK posts its callbacks to the main looper, so send() idles it after
 * each call. The stub SDK also keeps its clients in static lists, so alice and bob can call each
 * other once both are logged in.
 */
package top.obderel.juphoon_flutter

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.os.Looper
import com.juphoon.cloud.JCCall
import com.juphoon.cloud.JCClient
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each job through the plugin as the engine attaches it: method calls in, answers and events out. */
@RunWith(RobolectricTestRunner::class)
class JuphoonDuoTest {
  private inner class User(val name: String) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val engine = FlutterEngine().apply { attach(JuphoonFlutterPlugin(), activity) }
    val events = mutableListOf<Map<*, *>>()

    init {
      // listen works only after attach, because attach is what made the plugin's duo the event
      // channel's stream handler.
      engine.listen("juphoon_flutter/event") { events.add(it as Map<*, *>) }
    }

    /**
     * idle(0) runs whatever is already due on the main looper without moving time. The callbacks
     * this call posted, including ones posted from inside other callbacks, have therefore reached
     * events by the time send returns.
     */
    fun send(method: String, vararg arguments: Pair<String, Any>): Any? =
      engine.invoke("juphoon_flutter", method, mapOf(*arguments)).also { idle(0) }

    fun data(name: String) = events.filter { it["name"] == name }.map { it["data"] as Map<*, *> }

    fun login() {
      send("init", "appkey" to "key")
      send("login", "userId" to name, "password" to "pw")
    }
  }

  private val alice = User("alice")
  private val bob = User("bob")

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Gives the values under the keys in that order, with null for an absent key, so one list
   * compare checks several fields.
   */
  private fun Map<*, *>.pick(vararg keys: String) = keys.map { this[it] }

  /**
   * The stub finds a callee only among logged-in clients, so both users log in before alice calls
   * bob.
   */
  private fun talk(video: Boolean) {
    alice.login()
    bob.login()
    assertEquals(true, alice.send("call", "userId" to "bob", "video" to video))
    assertEquals(true, bob.send("answer"))
  }

  @After
  fun destroy() {
    alice.send("destroy")
  }

  @Test
  fun getPlatformVersion() {
    assertEquals("Android ${Build.VERSION.RELEASE}", alice.send("getPlatformVersion"))
  }

  @Test
  fun unknownMethodIsNotImplemented() {
    assertThrows(FlutterEngine.MissingPluginException::class.java) { alice.send("dial") }
  }

  @Test
  fun initInBothModesReportsTheFirstState() {
    for (iot in listOf(true, false)) {
      alice.events.clear()
      assertNull(alice.send("init", "appkey" to "key", "iot" to iot))
      assertEquals(listOf(mapOf("state" to JCClient.STATE_IDLE, "oldState" to -1)), alice.data("onClientStateChange"))
      assertEquals(JCClient.STATE_IDLE, alice.send("getClientState"))
    }
  }

  @Test
  fun initWithoutAppKeyMakesNoClient() {
    assertNull(alice.send("init", "appkey" to ""))
    assertNull(alice.send("getClientState"))
    assertTrue(alice.events.isEmpty())
  }

  @Test
  fun requestPermissionAsksOnlyWhileOneIsMissing() {
    val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    // Only CAMERA is granted, yet all three permissions are expected in the request, in this
    // order, with request code 1000. Once all three are granted, bob's request asks for nothing.
    shadowOf(alice.activity.application).grantPermissions(Manifest.permission.CAMERA)
    assertNull(alice.send("requestPermission"))
    val request = shadowOf(alice.activity).lastRequestedPermission
    assertArrayEquals(permissions, request.requestedPermissions)
    assertEquals(1000, request.requestCode)

    shadowOf(bob.activity.application).grantPermissions(*permissions)
    bob.send("requestPermission")
    assertNull(shadowOf(bob.activity).lastRequestedPermission)
  }

  @Test
  fun loginAndLogout() {
    alice.login()
    // login() gives three changes: to IDLE from -1 at init, then to LOGINING, then to LOGINED,
    // followed by one onLogin.
    assertEquals(
      listOf(listOf(JCClient.STATE_IDLE, -1), listOf(JCClient.STATE_LOGINING, JCClient.STATE_IDLE), listOf(JCClient.STATE_LOGINED, JCClient.STATE_LOGINING)),
      alice.data("onClientStateChange").map { it.pick("state", "oldState") })
    assertEquals(listOf(mapOf("result" to true, "reason" to 0)), alice.data("onLogin"))
    assertEquals(JCClient.STATE_LOGINED, alice.send("getClientState"))

    assertEquals(true, alice.send("logout"))
    assertEquals(1, alice.data("onLogout").size)
    assertEquals(JCClient.STATE_IDLE, alice.send("getClientState"))
    // Back in IDLE a login would be allowed, but the stub rejects an empty userId, so the answer
    // is false.
    assertEquals(false, alice.send("login", "userId" to "", "password" to "pw"))
  }

  @Test
  fun destroyLeavesTheClientNotInitialised() {
    alice.login()
    // destroy on a logged-in client answers null, still reports one onLogout and ends in
    // STATE_NOT_INIT. After it, getClientState and login answer null, as they do with no client.
    assertNull(alice.send("destroy"))
    assertEquals(1, alice.data("onLogout").size)
    assertEquals(JCClient.STATE_NOT_INIT, alice.data("onClientStateChange").last()["state"])
    assertNull(alice.send("getClientState"))
    assertNull(alice.send("login", "userId" to "alice", "password" to "pw"))
  }

  @Test
  fun callAnswerHoldTerm() {
    talk(video = false)
    assertEquals(listOf(listOf("bob", JCCall.DIRECTION_OUT, JCCall.STATE_PENDING, false)),
      alice.data("onCallItemAdd").map { it.pick("userId", "direction", "state", "video") })
    assertEquals(listOf(listOf("alice", JCCall.DIRECTION_IN, JCCall.STATE_PENDING, false)),
      bob.data("onCallItemAdd").map { it.pick("userId", "direction", "state", "video") })
    // answer set both sides to TALKING and hold flips both to HOLD, so each side sees these two
    // updates in this order.
    assertEquals(true, alice.send("hold"))
    for (user in listOf(alice, bob)) {
      assertEquals(listOf(JCCall.STATE_TALKING, JCCall.STATE_HOLD), user.data("onCallItemUpdate").map { it["state"] })
    }
    // term ends both sides. Each gets one onCallItemRemove whose data has state OK and whose data2
    // carries the reason and description given.
    assertEquals(true, bob.send("term", "reason" to 3, "description" to "bye"))
    for (user in listOf(alice, bob)) {
      val removed = user.events.single { it["name"] == "onCallItemRemove" }
      assertEquals(JCCall.STATE_OK, (removed["data"] as Map<*, *>)["state"])
      assertEquals(mapOf("reason" to 3, "description" to "bye"), removed["data2"])
    }
    for (method in listOf("answer", "term", "hold")) {
      assertEquals(false, alice.send(method))
    }
  }

  @Test
  fun callBeforeInitAnswersNull() {
    assertNull(alice.send("call", "userId" to "bob"))
    assertEquals(false, alice.send("answer"))
  }

  @Test
  fun muteSpeakerAndMicrophone() {
    alice.send("init", "appkey" to "key")
    assertEquals(false, alice.send("muteSpeaker", "mute" to true))
    assertNull(alice.send("isMuteMicrophone"))
    talk(video = false)
    // Events are cleared once the call is set up, so the two updates counted next are the two
    // mutes: the speaker first, then the microphone.
    alice.events.clear()
    assertEquals(true, alice.send("muteSpeaker", "mute" to true))
    assertEquals(true, alice.send("muteMicrophone", "mute" to true))
    assertEquals(true, alice.send("isMuteMicrophone"))
    assertEquals(listOf(listOf(true, false), listOf(true, true)),
      alice.data("onCallItemUpdate").map { it.pick("speakerMute", "microphoneMute") })
    // A repeated mute still answers true, but the count of updates is expected to stay at 2.
    assertEquals(true, alice.send("muteMicrophone", "mute" to true))
    assertEquals(2, alice.data("onCallItemUpdate").size)
  }

  @Test
  fun speakerAndVideoAngle() {
    // Before init, isSpeakerOn, getVideoAngle and setVideoAngle give false, -1 and false; after
    // init the speaker starts on.
    assertEquals(false, alice.send("isSpeakerOn"))
    assertEquals(-1, alice.send("getVideoAngle"))
    assertEquals(false, alice.send("setVideoAngle", "angle" to 90))
    alice.send("init", "appkey" to "key")
    assertEquals(true, alice.send("isSpeakerOn"))
    assertEquals(true, alice.send("enableSpeaker", "enable" to false))
    assertEquals(false, alice.send("isSpeakerOn"))
    assertEquals(true, alice.send("setVideoAngle", "angle" to 90))
    assertEquals(90, alice.send("getVideoAngle"))
  }

  @Test
  fun videoReachesTexturesBetweenStartAndStop() {
    assertEquals(-1, alice.send("startSelfVideo"))
    assertEquals(-1, alice.send("startOtherVideo"))
    talk(video = true)
    val self = alice.send("startSelfVideo", "width" to 320, "height" to 240, "frameRate" to 10, "angle" to 90)
    assertEquals(self, alice.send("startSelfVideo", "width" to 320, "height" to 240, "frameRate" to 10, "angle" to 90))
    val other = bob.send("startOtherVideo")
    // At 10 frames a second, 1000 ms brings about ten frames, yet each side expects a single
    // onTextureUpdate. Alice's is her own texture with mirror 1, and bob's is his view of her with
    // mirror 0; both are 320 by 240 at angle 90.
    idle(1000)
    assertEquals(listOf(mapOf("textureId" to self, "self" to true, "width" to 320, "height" to 240, "angle" to 90, "mirror" to 1)),
      alice.data("onTextureUpdate"))
    assertEquals(listOf(mapOf("textureId" to other, "self" to false, "width" to 320, "height" to 240, "angle" to 90, "mirror" to 0)),
      bob.data("onTextureUpdate"))

    // After stopOtherVideo, bob's later frames bring no update. Starting again gives a new texture
    // id, whose first frame adds the second update.
    assertEquals(true, bob.send("stopOtherVideo"))
    idle(1000)
    assertEquals(1, bob.data("onTextureUpdate").size)
    val again = bob.send("startOtherVideo")
    idle(1000)
    assertNotEquals(other, again)
    assertEquals(listOf(other, again), bob.data("onTextureUpdate").map { it["textureId"] })

    assertEquals(true, alice.send("stopSelfVideo"))
    assertEquals(false, alice.data("onCallItemUpdate").last()["uploadVideoStreamSelf"])
    assertNotEquals(self, alice.send("startSelfVideo"))
    idle(1000)
    assertEquals(2, alice.data("onTextureUpdate").size)
  }

  @Test
  fun stopOtherVideoWhileTheFirstRemoteFrameIsPosted() {
    // A second duo on alice's engine replaces the plugin's duo as handler of both channels, so the
    // test can call its frame callback directly. listen runs again so that events reach this duo's
    // sink.
    val duo = JuphoonDuo(alice.activity, alice.engine)
    alice.engine.setMessageHandler("juphoon_flutter", duo)
    alice.engine.setMessageHandler("juphoon_flutter/event", duo)
    alice.engine.listen("juphoon_flutter/event") { alice.events.add(it as Map<*, *>) }
    alice.send("init", "appkey" to "key")
    val other = alice.send("startOtherVideo")
    // The SDK renders on its own thread, so the event is posted, and here it runs after the stop.
    Thread { duo.onVideoRenderFrame("JssCallbob", 0, 0, 0, 4, 2, ByteBuffer.wrap(ByteArray(12)), 0) }
      .apply { start(); join() }
    // The 4 by 2 frame is 4 * 2 * 3 / 2 = 12 bytes of I420. Its posted update runs after the stop,
    // and exactly one onTextureUpdate is expected, for the texture that startOtherVideo gave.
    assertEquals(true, alice.send("stopOtherVideo"))
    assertEquals(listOf(other), alice.data("onTextureUpdate").map { it["textureId"] })
  }

  @Test
  fun displayNameAndForeground() {
    alice.send("init", "appkey" to "key")
    assertEquals(true, alice.send("setDisplayName", "displayName" to "Alice"))
    assertEquals("Alice", alice.send("getDisplayName"))
    assertEquals(true, alice.send("setForeground", "foreground" to true))
  }

  @Test
  fun nothingArrivesAfterCancel() {
    alice.engine.cancel("juphoon_flutter/event")
    alice.login()
    assertTrue(alice.events.isEmpty())
  }

  @Test
  fun decodeYUV420SizesTheBufferFromTheFrame() {
    // A 2560 by 1440 frame is 2560 * 1440 * 3 / 2 = 5,529,600 bytes, and decoding it is expected
    // to give a non-null result.
    assertNotNull(ImageUtil.decodeYUV420(2560, 1440, ByteArray(2560 * 1440 * 3 / 2)))
  }

  @Test
  fun debugDumpsAtTheirFixedPaths() {
    // The duo writes to this fixed directory, which the test makes here and deletes afterwards.
    // readFile answers null before any save, and a second saveToFile replaces the first one's
    // bytes.
    val dir = File("/storage/emulated/0/Android/data/top.obderel.juphoon_flutter_example")
    dir.mkdirs()
    try {
      val duo = JuphoonDuo(alice.activity, alice.engine)
      assertNull(duo.readFile())
      duo.saveToFile(ByteBuffer.wrap(byteArrayOf(1, 2, 3)))
      duo.saveToFile(ByteBuffer.wrap(byteArrayOf(4, 5)))
      assertArrayEquals(byteArrayOf(4, 5), duo.readFile())
      duo.saveToFileSelf(ByteBuffer.wrap(byteArrayOf(6)))
      assertArrayEquals(byteArrayOf(6), File(dir, "wdata2.data").readBytes())
      duo.saveImageToGallery(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
      assertTrue(File(dir, "wdata3.data").exists())
    } finally {
      dir.deleteRecursively()
    }
  }
}
