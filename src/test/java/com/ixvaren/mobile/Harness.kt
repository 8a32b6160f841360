package com.ixvaren.mobile

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/** Starts the app as Android does and reaches its modules as JS would. */
object Harness {
  val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
  val reactContext: ReactApplicationContext get() = app.reactHost.currentReactContext!!
  val notifications get() = app.getSystemService(NotificationManager::class.java).activeNotifications

  inline fun <reified T : com.facebook.react.bridge.NativeModule> module(): T = reactContext.getNativeModule(T::class.java)!!

  fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

  fun link(uri: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

  /** The app's statics outlive a test in Robolectric's sandbox: each test starts with no call. */
  fun start(intent: Intent = launcherIntent()): ActivityController<MainActivity> {
    CallLifecycleJournal::class.java.getDeclaredField("activeCallId").apply { isAccessible = true }.set(null, null)
    return Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
  }

  /** Robolectric's media player plays only sources it is told of, and a ringtone only at a volume. */
  fun ringtonePlayable() {
    app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), MediaInfo())
  }

  fun idle() = shadowOf(app.mainLooper).idle()

  fun events(): List<Pair<String, Any?>> = reactContext.emittedEvents.map { it.name to it.payload }

  /** Waits for the journal's writer, then reads the file (the journal or a call's trace). */
  fun journal(name: String = "latest-incoming-call-lifecycle.json"): List<JSONObject> {
    val writer = CallLifecycleJournal::class.java.getDeclaredField("writeExecutor").apply { isAccessible = true }
    (writer.get(null) as ExecutorService).submit {}.get(30, TimeUnit.SECONDS)
    val file = File(app.getExternalFilesDir("diagnostics"), name)
    if (!file.exists()) return emptyList()
    val array = JSONArray(file.readText())
    return List(array.length()) { array.getJSONObject(it) }
  }

  fun events(callId: String) = journal().filter { it.optString("callId") == callId }.map { it.getString("event") }
}

class TestPromise : Promise {
  private val done = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { this.value = value; done.countDown() }
  override fun reject(code: String, message: String?) { this.code = code; done.countDown() }
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

  fun await(): TestPromise = apply { check(done.await(10, TimeUnit.SECONDS)) }
}

/** Calls a module method that resolves a promise and gives the value. */
fun resolved(call: (Promise) -> Unit): Any? = TestPromise().also(call).await().value
