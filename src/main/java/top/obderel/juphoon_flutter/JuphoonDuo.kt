/*
 * Connects a Flutter method channel and event channel to the Juphoon cloud calling SDK on Android,
 * and renders call video into Flutter textures. Dart method calls enter onMethodCall, which hands
 * each one to a helper that works on the client, media device and call objects built by init. SDK
 * callbacks are sent to Dart as maps with a "name" key and a "data" key, through the sink that
 * onListen stores. When a video call item is added, the class registers itself as the frame
 * callback. Each frame is then decoded and drawn onto a Surface over the texture that
 * startSelfVideo or startOtherVideo created. Before init, or after destroy, the helpers answer
 * null, false or -1.
 */
package top.obderel.juphoon_flutter

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.Surface

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.juphoon.cloud.JCCall
import com.juphoon.cloud.JCCallCallback
import com.juphoon.cloud.JCCallItem
import com.juphoon.cloud.JCClient
import com.juphoon.cloud.JCClientCallback
import com.juphoon.cloud.JCMediaDevice
import com.juphoon.cloud.JCMediaDeviceCallback
import com.juphoon.cloud.JCMediaDeviceVideoCanvas
import com.juphoon.cloud.JCVideoFrameCallback
import com.juphoon.cloud.LoginParam
import com.juphoon.cloud.MediaConfig

import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry
import io.flutter.view.TextureRegistry.SurfaceTextureEntry

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * The class is at once the channel handler and the callback target for the client, the media
 * device, the call and the video frames, so every SDK event comes back to this instance.
 */
class JuphoonDuo(private val activity: Activity, private val textureRegistry: TextureRegistry) :
  MethodCallHandler, StreamHandler, JCClientCallback, JCMediaDeviceCallback, JCCallCallback,
  JCVideoFrameCallback {
  /**
   * These three fields are set together in initClient and cleared together in destroy. Each
   * handler checks them for null first, so a call made before init gets a fallback answer instead
   * of a crash.
   */
  private var client: JCClient? = null
  private var jcCall: JCCall? = null
  private var mediaDevice: JCMediaDevice? = null
  /**
   * A texture entry is created lazily by startSelfVideo or startOtherVideo and reused if one
   * already exists. It is released by the matching stop method or by destroy, and
   * onVideoRenderFrame drops frames for a side whose entry is null.
   */
  private var textureEntrySelf: SurfaceTextureEntry? = null
  private var textureEntryOther: SurfaceTextureEntry? = null
  /**
   * Each Surface wraps the SurfaceTexture of its entry and is created on the first frame drawn
   * after the texture exists. A null Surface alongside a non-null entry therefore marks that first
   * frame, and that is what triggers the onTextureUpdate event.
   */
  private var selfSurface: Surface? = null
  private var otherSurface: Surface? = null
  /**
   * The sink is set by onListen and cleared by onCancel. Every event is sent through sink?., so
   * events raised while Dart is not listening are dropped, not queued.
   */
  private var sink: EventSink? = null
  /**
   * Both draw paths in onVideoRenderFrame share this Paint. Bitmap filtering and dithering, set in
   * init below, apply when each decoded bitmap is drawn into its target rectangle.
   */
  private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
  var count = 0
  var count2 = 0

  init {
    paint.isFilterBitmap = true
    paint.isDither = true
  }


  companion object {
    private const val TAG = "JuphoonDuo"
  }

  /**
   * The method name picks the helper, and each helper answers the Result itself. An exception
   * thrown inside a helper is caught below and answered as success(null), so Dart gets null rather
   * than an error. An unknown name gets notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    try {
      when (call.method) {
        "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
        "init" -> initClient(call, result)
        "requestPermission" -> requestPermission(result)
        "destroy" -> destroy(result)
        "login" -> login(call, result)
        "logout" -> logout(result)
        "call" -> call(call, result)
        "answer" -> answer(result)
        "term" -> term(call, result)
        "hold" -> hold(result)
        "muteSpeaker" -> muteSpeaker(call, result)
        "muteMicrophone" -> muteMicrophone(call, result)
        "isMuteMicrophone" -> isMuteMicrophone(result)
        "enableSpeaker" -> enableSpeaker(call, result)
        "isSpeakerOn" -> isSpeakerOn(result)
        "startSelfVideo" -> startSelfVideo(call, result)
        "stopSelfVideo" -> stopSelfVideo(result)
        "getVideoAngle" -> getVideoAngle(result)
        "setVideoAngle" -> setVideoAngle(call, result)
        "startOtherVideo" -> startOtherVideo(call, result)
        "stopOtherVideo" -> stopOtherVideo(result)
        "setDisplayName" -> setDisplayName(call, result)
        "getDisplayName" -> getDisplayName(result)
        "setForeground" -> setForeground(call, result)
        "getClientState" -> getClientState(result)
        else -> result.notImplemented()
      }
    } catch (_: Exception) {
      result.success(null)
    }
  }

  override fun onListen(arguments: Any?, events: EventSink) {
    sink = events
  }

  override fun onCancel(arguments: Any?) {
    sink = null
  }

  /**
   * Missing arguments fall back to an empty app key and iot = true, which selects mode 3. The
   * objects are built in order: client first, then the media device from the client, then the call
   * from both. If the client or the media device is null at the !! step, the throw ends in
   * onMethodCall, which answers null.
   */
  private fun initClient(call: MethodCall, result: Result) {
    val appKey = call.argument<String>("appkey") ?: ""
    val iot = call.argument<Boolean>("iot") ?: true
    Log.i(TAG, "initClient iot:$iot")
    client = JCClient.create(activity, appKey, this, null)
    mediaDevice = JCMediaDevice.create(client, this)
    mediaDevice?.apply {
      defaultSpeakerOn = true // 注意是默认的扬声器情况
    }
    jcCall = JCCall.create(client!!, mediaDevice!!, this)
    jcCall?.apply {
      // Only one call is allowed at a time. The handlers below act only on activeCallItem and
      // never pick among several items.
      maxCallNum = 1
    }
    // 3: IoT mode, 2: mobile mode
    val mediaConfig = if (iot) {
      MediaConfig.generateByMode(3)
    } else {
      MediaConfig.generateByMode(2)
    }
    mediaConfig?.apply {
      jcCall?.updateMediaConfig(this)
    }
    val state = client?.state
    Log.i(TAG, "init state:$state")
    // This sends the state right after creation, with oldState set to -1, so Dart learns the
    // starting state even though no state-change callback has fired yet.
    sink?.success(
      mapOf(
        "name" to "onClientStateChange",
        "data" to mapOf("state" to client?.state, "oldState" to -1)
      )
    )
    Log.i(TAG, "initClient finish")
    result.success(null)
  }

  private fun destroy(result: Result) {
    // Teardown runs in reverse order of creation: call, media device, then the client both were
    // created from. The textures and Surfaces are released, and no field keeps a destroyed object,
    // so later calls answer as before init.
    JCCall.destroy()
    JCMediaDevice.destroy()
    JCClient.destroy()
    textureEntrySelf?.release()
    textureEntryOther?.release()
    selfSurface?.release()
    otherSurface?.release()
    textureEntrySelf = null
    textureEntryOther = null
    selfSurface = null
    otherSurface = null
    jcCall = null
    mediaDevice = null
    client = null
    result.success(null)
  }

  /**
   * The helper returns whatever client.login returns, or null before init. A missing userId or
   * password is sent as an empty string, not refused here.
   */
  private fun login(call: MethodCall, result: Result) {
    val userId = call.argument<String>("userId") ?: ""
    val password = call.argument<String>("password") ?: ""
    val param = LoginParam()
    result.success(client?.login(userId, password, param))
  }

  private fun logout(result: Result) {
    result.success(client?.logout())
  }

  /**
   * On API 23 and later, all three permissions are requested if any one of them is missing. The
   * Result is answered at once, before the user responds, so Dart gets null whether or not access
   * is granted. Below API 23, nothing is requested.
   */
  private fun requestPermission(result: Result) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ContextCompat.checkSelfPermission(
          activity,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
          activity,
          Manifest.permission.RECORD_AUDIO
        ) != PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
          activity,
          Manifest.permission.CAMERA
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        ActivityCompat.requestPermissions(
          activity,
          arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
          ),
          1000
        )
      }
    }
    result.success(null)
  }

  /**
   * The media mode is applied again on every call, so each call can choose IoT (3) or mobile (2)
   * mode regardless of what init used. With no call object, the config step is skipped and the
   * answer is null.
   */
  private fun call(call: MethodCall, result: Result) {
    val peer = call.argument<String>("userId") ?: ""
    val video = call.argument<Boolean>("video") ?: false
    val iot = call.argument<Boolean>("iot") ?: true
    val extraParam = call.argument<String>("extraParam") ?: ""
    val ticket = call.argument<String>("ticket") ?: ""
    val mediaConfig = if (iot) {
      MediaConfig.generateByMode(3)
    } else {
      MediaConfig.generateByMode(2)
    }
    mediaConfig?.apply {
      jcCall?.updateMediaConfig(this)
    }
    result.success(jcCall?.call(peer, video, JCCall.CallParam(extraParam, ticket)))
  }

  /**
   * An incoming call is answered with video only if the active item is a video call. The answer is
   * false when there is no call object or no active item.
   */
  private fun answer(result: Result) {
    if (jcCall != null) {
      val item: JCCallItem? = jcCall!!.activeCallItem
      if (item != null) {
        result.success(jcCall!!.answer(item, item.video))
        return
      }
    }
    result.success(false)
  }

  /**
   * If Dart does not give a reason or description, the call ends with reason 0 and an empty
   * description. The answer is false when there is nothing to end.
   */
  private fun term(call: MethodCall, result: Result) {
    if (jcCall != null) {
      val reason = call.argument<Int>("reason") ?: 0
      val description = call.argument<String>("description") ?: ""
      val item: JCCallItem? = jcCall!!.activeCallItem
      if (item != null) {
        result.success(jcCall!!.term(item, reason, description))
        return
      }
    }
    result.success(false)
  }

  private fun hold(result: Result) {
    if (jcCall != null) {
      val item: JCCallItem? = jcCall!!.activeCallItem
      if (item != null) {
        result.success(jcCall!!.hold(item))
        return
      }
    }
    result.success(false)
  }

  /**
   * If the item is already in the requested state, the helper answers true without calling the
   * SDK. For example, mute=true while speakerMute is already true gives true with no change.
   * muteMicrophone below follows the same rule.
   */
  private fun muteSpeaker(call: MethodCall, result: Result) {
    if (jcCall != null) {
      val mute = call.argument<Boolean>("mute") ?: false
      val item: JCCallItem? = jcCall!!.activeCallItem
      if (item != null) {
        if (item.speakerMute == mute) {
          result.success(true)
        } else {
          result.success(jcCall!!.muteSpeaker(item, mute))
        }
        return
      }
    }
    result.success(false)
  }

  private fun muteMicrophone(call: MethodCall, result: Result) {
    if (jcCall != null) {
      val mute = call.argument<Boolean>("mute") ?: false
      val item: JCCallItem? = jcCall!!.activeCallItem
      if (item != null) {
        if (item.microphoneMute == mute) {
          result.success(true)
        } else {
          result.success(jcCall!!.muteMicrophone(item, mute))
        }
        return
      }
    }
    result.success(false)
  }

  /**
   * Before init the answer is false. After init but with no active call, item is null, so Dart
   * gets null, not false.
   */
  private fun isMuteMicrophone(result: Result) {
    if (jcCall != null) {
      val item: JCCallItem? = jcCall!!.activeCallItem
      result.success(item?.microphoneMute)
    } else {
      result.success(false)
    }
  }

  private fun isSpeakerOn(result: Result) {
    if (mediaDevice != null) {
      result.success(mediaDevice!!.isSpeakerOn())
    } else {
      result.success(false)
    }
  }


  /**
   * A missing "enable" argument counts as false, which switches the speaker off. The answer is
   * true once the media device is called, whatever state it ends in.
   */
  private fun enableSpeaker(call: MethodCall, result: Result) {
    if (mediaDevice != null) {
      val enable = call.argument<Boolean>("enable") ?: false
      mediaDevice!!.enableSpeaker(enable)
      result.success(true)
    } else {
      result.success(false)
    }
  }

  /**
   * The answer -1 means there is no media device, not an angle. setVideoAngle below also writes -1
   * when the "angle" argument is missing.
   */
  private fun getVideoAngle(result: Result) {
    if (mediaDevice != null) {
      result.success(mediaDevice!!.videoAngle)
    } else {
      result.success(-1)
    }
  }

  private fun setVideoAngle(call: MethodCall, result: Result) {
    if (mediaDevice != null) {
      val angle = call.argument<Int>("angle") ?: -1
      mediaDevice!!.videoAngle = angle
      result.success(true)
    } else {
      result.success(false)
    }
  }

  /**
   * The angle and the camera settings are applied before video starts; they default to 640×360 at
   * 24 fps. If there is no active item, video is not started, but a texture is still created and
   * its id returned. Repeated calls return the same id until stopSelfVideo releases it. Without a
   * call object the answer is -1.
   */
  private fun startSelfVideo(call: MethodCall, result: Result) {
    if (jcCall != null) {
      val width = call.argument<Int>("width") ?: 640
      val height = call.argument<Int>("height") ?: 360
      val frameRate = call.argument<Int>("frameRate") ?: 24
      val streamType = call.argument<Int>("mode") ?: 1 // 大流或者小流
      val angle = call.argument<Int>("angle") ?: -1
      mediaDevice?.videoAngle = angle
      mediaDevice?.setCameraProperty(width, height, frameRate)
      jcCall!!
        .activeCallItem
        ?.startSelfVideo(streamType)
      if (textureEntrySelf != null) {
        Log.d(TAG, "selfTextureId startSelfVideo re id:${textureEntrySelf!!.id()}")
        result.success(textureEntrySelf!!.id())
      } else {
        textureEntrySelf = textureRegistry.createSurfaceTexture()
        Log.d(TAG, "selfTextureId startSelfVideo id:${textureEntrySelf!!.id()}")
        result.success(textureEntrySelf!!.id())
      }
    } else {
      result.success(-1)
    }
  }

  /**
   * Releasing both the entry and the Surface means the next startSelfVideo gets a fresh texture
   * id. Its first frame then sends onTextureUpdate again.
   */
  private fun stopSelfVideo(result: Result) {
    if (jcCall != null) {
      jcCall!!
        .activeCallItem
        ?.stopSelfVideo()
      textureEntrySelf?.also {
        it.release()
        textureEntrySelf = null
      }
      selfSurface?.also {
        it.release()
        selfSurface = null
      }
      result.success(true)
    } else {
      result.success(false)
    }
  }

  /**
   * This helper works like startSelfVideo, but it sets no camera or angle. It returns the remote
   * texture id, reusing the existing one if present, or -1 when there is no call object.
   */
  private fun startOtherVideo(call: MethodCall, result: Result) {
    if (jcCall != null) {
      val streamType = call.argument<Int>("mode") ?: 1 // 大流或者小流
      val callItem: JCCallItem? = jcCall!!.activeCallItem
      callItem?.startOtherVideo(streamType)
      if (textureEntryOther != null) {
        Log.d(TAG, "otherTextureId startOtherVideo re id:${textureEntryOther!!.id()}")
        result.success(textureEntryOther!!.id())
      } else {
        textureEntryOther = textureRegistry.createSurfaceTexture()
        Log.d(TAG, "otherTextureId startOtherVideo id:${textureEntryOther!!.id()}")
        result.success(textureEntryOther!!.id())
      }
    } else {
      result.success(-1)
    }
  }

  /**
   * This clears the remote entry and the remote Surface together, so a later startOtherVideo
   * starts over with a new texture and a new first-frame event.
   */
  private fun stopOtherVideo(result: Result) {
    if (jcCall != null) {
      jcCall!!
        .activeCallItem
        ?.stopOtherVideo()
      textureEntryOther?.also {
        it.release()
        textureEntryOther = null
      }
      otherSurface?.also {
        it.release()
        otherSurface = null
      }
      result.success(true)
    } else {
      result.success(false)
    }
  }

  private fun getDisplayName(result: Result) {
    result.success(client?.displayName)
  }

  /**
   * A missing "displayName" argument is sent as an empty string. The answer is true even before
   * init, when client is null and nothing is set. setForeground below behaves the same way.
   */
  private fun setDisplayName(call: MethodCall, result: Result) {
    val displayName = call.argument<String>("displayName") ?: ""
    client?.setDisplayName(displayName)
    result.success(true)
  }

  private fun setForeground(call: MethodCall, result: Result) {
    val foreground = call.argument<Boolean>("foreground") ?: false
    client?.setForeground(foreground)
    result.success(true)
  }

  private fun getClientState(result: Result) {
    result.success(client?.state)
  }

  /**
   * Each SDK callback that Dart needs is forwarded as {"name", "data"}. The callbacks with empty
   * bodies below are received and ignored.
   */
  override fun onLogin(success: Boolean, reason: Int) {
    Log.i(TAG, "onLogin result:$success;reason:$reason")
    sink?.success(
      mapOf(
        "name" to "onLogin",
        "data" to mapOf("result" to success, "reason" to reason)
      )
    )
  }

  override fun onLogout(reason: Int) {
    Log.i(TAG, "onLogout reason:$reason")
    sink?.success(
      mapOf(
        "name" to "onLogout",
        "data" to mapOf("reason" to reason)
      )
    )
  }

  override fun onClientStateChange(state: Int, oldState: Int) {
    Log.i(TAG, "state:$state;oldState:$oldState")
    sink?.success(
      mapOf(
        "name" to "onClientStateChange",
        "data" to mapOf("state" to state, "oldState" to oldState)
      )
    )
  }

  override fun onMessageReceive(from: String, message: String, item: JCCallItem?) {
  }

  override fun onSipRingInfoReceived(item: JCCallItem, callSipType: String) {
  }

  override fun onOnlineMessageReceive(from: String?, message: String?) {
  }

  override fun onOnlineMessageSendResult(messageId: Int, result: Boolean) {
  }

  override fun onCameraUpdate() {
  }

  override fun onAudioError(unknownError: Boolean) {
  }

  override fun onAudioOutputTypeChange(type: Int) {
  }

  override fun onAudioResume() {
  }

  /**
   * A null item becomes an empty map, so the "data" of every call-item event is always a map.
   */
  private fun itemToMap(item: JCCallItem?): Any {
    return if (item != null) {
      mapOf(
        "userId" to item.userId,
        "state" to item.state,
        "direction" to item.direction,
        "uploadVideoStreamSelf" to item.uploadVideoStreamSelf,
        "uploadVideoStreamOther" to item.uploadVideoStreamOther,
        "video" to item.video,
        "microphoneMute" to item.microphoneMute,
        "speakerMute" to item.speakerMute,
      )
    } else {
      emptyMap<String, Any>()
    }
  }

  /**
   * Only video items register the frame callback, so an audio-only call never reaches
   * onVideoRenderFrame.
   */
  override fun onCallItemAdd(item: JCCallItem?) {
    Log.i(TAG, "onCallItemAdd item:$item")
    if (item != null && item.video) {
      // 需要在callitem 添加的时候挂载，在remove的时候，remove这个挂载吧
      mediaDevice?.setVideoFrameCallback(this)
    }
    sink?.success(mapOf("name" to "onCallItemAdd", "data" to itemToMap(item)))
  }

  /**
   * Removing a video item clears the frame callback. The end reason and description go in "data2",
   * apart from the item map.
   */
  override fun onCallItemRemove(item: JCCallItem?, reason: Int, description: String?) {
    Log.i(TAG, "onCallItemRemove item:$item reason:$reason description:$description")
    if (item != null && item.video) {
      mediaDevice?.setVideoFrameCallback(null)
    }
    sink?.success(
      mapOf(
        "name" to "onCallItemRemove",
        "data" to itemToMap(item),
        "data2" to mapOf("reason" to reason, "description" to description)
      )
    )
  }

  override fun onCallItemUpdate(item: JCCallItem?, changeParam: JCCallItem.ChangeParam?) {
    Log.i(TAG, "onCallItemUpdate item:$item")
    sink?.success(mapOf("name" to "onCallItemUpdate", "data" to itemToMap(item)))
  }

  override fun onMissedCallItem(item: JCCallItem?) {
  }

  override fun onDtmfReceived(item: JCCallItem?, dtmf: Int) {
  }

  override fun onEarlyMediaReceived(item: JCCallItem?) {
  }

  override fun onNeedKeyFrame() {
  }

  /**
   * Frames are sent to the remote path or the local path by render id. A frame is dropped if its
   * buffer is null or if its side has no texture entry. On the first frame after a texture is
   * created, Dart gets onTextureUpdate with the size, angle and mirror, and the Surface is
   * created. Each frame is then copied out, decoded from YUV420 to a bitmap, and drawn over the
   * whole width×height area. Any exception is logged and only that frame is lost.
   */
  override fun onVideoRenderFrame(
    renderId: String?,
    sourceType: Int,
    angle: Int,
    mirror: Int,
    width: Int,
    height: Int,
    data: ByteBuffer?,
    timeStampMs: Int
  ) {
    if (data == null) return
    // Frames whose render id starts with "JssCall" belong to the remote side
    if (renderId != null && renderId.startsWith("JssCall")) {
      val otherEntry = textureEntryOther ?: return
      try {
        // The buffer size is set on every frame, so a change in resolution, for example from
        // 640×360 to 1280×720, resizes the texture before drawing.
        otherEntry.surfaceTexture().setDefaultBufferSize(width, height)
        if (otherSurface == null) {
          Log.d(TAG, "onVideoRenderFrame other w:$width h:$height ...")
          // The event is posted to the UI thread because Flutter channel messages must be sent
          // from the platform's main thread. The Surface is created right after, without waiting
          // for that post.
          activity.runOnUiThread {
            sink?.success(
              mapOf(
                "name" to "onTextureUpdate",
                "data" to mapOf(
                  "textureId" to otherEntry.id(),
                  "self" to false,
                  "width" to width,
                  "height" to height,
                  "angle" to angle,
                  "mirror" to mirror
                )
              )
            )
          }
          otherSurface = Surface(textureEntryOther!!.surfaceTexture())
        }
        // The array is sized to limit(), and get(ByteArray) reads that many bytes starting at the
        // current position. If fewer remain, it throws, and the catch below drops the frame.
        val bytes = ByteArray(data.limit())
        data[bytes]
        val bitmap = ImageUtil.decodeYUV420(width, height, bytes)
        if (bitmap == null) {
          Log.e(TAG, "onVideoRenderFrame bitmap null...")
        } else {
          val dstRect = Rect(0, 0, width, height)
          //上面rect代表的是我们要操作的区域
          //返回的canvas对象代表的是我们要在界面上显示的一个canvas
          val canvas = otherSurface!!.lockCanvas(dstRect)
          // The canvas is cleared before drawing so that transparent parts of the new bitmap do
          // not keep pixels from the last frame.
          canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
          canvas.drawBitmap(bitmap, null, dstRect, paint)
          //用完之后记得recycle bitmap
          bitmap.recycle()
          //标记该canvas的内容想要被开始显示
          otherSurface!!.unlockCanvasAndPost(canvas)
        }
      } catch (e: Exception) {
        Log.e(TAG, e.toString())
      }
    } else {
      // Any render id that is null, or that lacks the remote prefix, is treated as the local
      // camera and drawn to the self texture.
      val selfEntry = textureEntrySelf ?: return
      try {
        selfEntry.surfaceTexture().setDefaultBufferSize(width, height)
        if (selfSurface == null) {
          Log.d(TAG, "onVideoRenderFrame self w:$width h:$height ...")
          activity.runOnUiThread {
            sink?.success(
              mapOf(
                "name" to "onTextureUpdate",
                "data" to mapOf(
                  "textureId" to selfEntry.id(),
                  "self" to true,
                  "width" to width,
                  "height" to height,
                  "angle" to angle,
                  "mirror" to mirror
                )
              )
            )
          }
          selfSurface = Surface(textureEntrySelf!!.surfaceTexture())
        }
        val bytes = ByteArray(data.limit())
        data[bytes]
        val bitmap = ImageUtil.decodeYUV420(width, height, bytes)
        if (bitmap == null) {
          Log.e(TAG, "onVideoRenderFrame bitmap null...")
        } else {
          val dstRect = Rect(0, 0, width, height)
          //上面rect代表的是我们要操作的区域
          //返回的canvas对象代表的是我们要在界面上显示的一个canvas
          val canvas = selfSurface!!.lockCanvas(dstRect)
          canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
          canvas.drawBitmap(bitmap, null, dstRect, paint)
          //用完之后记得recycle bitmap
          bitmap.recycle()
          //标记该canvas的内容想要被开始显示
          selfSurface!!.unlockCanvasAndPost(canvas)
        }
      } catch (e: Exception) {
        Log.e(TAG, e.toString())
        e.printStackTrace()
      }
    }
  }

  override fun onRenderReceived(canvas: JCMediaDeviceVideoCanvas) {
  }

  override fun onVideoCaptureFrame(
    userId: String?,
    streamType: Int,
    width: Int,
    height: Int,
    stride: IntArray?,
    datas: ByteBuffer?
  ) {
  }

  override fun onVideoError(canvas: JCMediaDeviceVideoCanvas) {
  }

  override fun onRenderStart(canvas: JCMediaDeviceVideoCanvas) {
  }

  /**
   * The buffer's bytes are written to a fixed path. If the file exists, it is deleted and then
   * recreated by FileOutputStream. Errors are printed, and the stream is closed in the finally
   * block. saveToFileSelf below does the same with a second file name.
   */
  fun saveToFile(data: ByteBuffer) {
    val bytes = ByteArray(data.limit())
    data[bytes]
    var fileOutputStream: FileOutputStream? = null
    try {
      val path =
        "/storage/emulated/0/Android/data/top.obderel.juphoon_flutter_example/wdata.data"
      val file = File(path)
      Log.d("juphoon", "save file to:${file.path}")
      if (!file.exists()) {
        file.createNewFile()
      } else {
        file.delete()
      }
      fileOutputStream = FileOutputStream(file)
      fileOutputStream.write(bytes)
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      try {
        fileOutputStream?.close()
      } catch (ex: IOException) {
        ex.printStackTrace()
      }
    }
  }

  fun saveToFileSelf(data: ByteBuffer) {
    val bytes = ByteArray(data.limit())
    data[bytes]
    var fileOutputStream: FileOutputStream? = null
    try {
      val path =
        "/storage/emulated/0/Android/data/top.obderel.juphoon_flutter_example/wdata2.data"
      val file = File(path)
      Log.d("juphoon", "save file to:${file.path}")
      if (!file.exists()) {
        file.createNewFile()
      } else {
        file.delete()
      }
      fileOutputStream = FileOutputStream(file)
      fileOutputStream.write(bytes)
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      try {
        fileOutputStream?.close()
      } catch (ex: IOException) {
        ex.printStackTrace()
      }
    }
  }

  /**
   * The file length is read first to size the array, and the contents are then read with one read
   * call. If the file is missing, FileNotFoundException is caught and the result is null.
   */
  fun readFile(): ByteArray? {
    val path =
      "/storage/emulated/0/Android/data/top.obderel.juphoon_flutter_example/wdata.data"
    val file = File(path)
    // 首先读取到长度然后再读取到文件内容
    val fileSize = file.length().toInt()
    val content = ByteArray(fileSize)
    try {
      val inputStream = BufferedInputStream(FileInputStream(file))
      inputStream.read(content, 0, fileSize)
      inputStream.close()
      return content
    } catch (e: FileNotFoundException) {
      e.printStackTrace()
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return null
  }

  /**
   * The bitmap is written as JPEG at quality 80 to a fixed path, replacing any existing file
   * there. Errors are printed, and the stream is closed in the finally block.
   */
  fun saveImageToGallery(bmp: Bitmap) {
    val path =
      "/storage/emulated/0/Android/data/top.obderel.juphoon_flutter_example/wdata3.data"
    val file = File(path)
    var fos: FileOutputStream? = null
    try {
      fos = FileOutputStream(file)
      bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos)
      fos.flush()
    } catch (e: FileNotFoundException) {
      e.printStackTrace()
    } catch (e: IOException) {
      e.printStackTrace()
    } finally {
      try {
        fos?.close()
      } catch (e: IOException) {
        e.printStackTrace()
      }
    }
  }

}
