/*
 * Hosts the React Native screen and lets an incoming call or meeting link show it over the lock
 * screen. Each launch or new intent runs the same steps: it sets the lock-screen window flags,
 * remembers the call id and whether the keyguard was locked, and writes journal records keyed by
 * call id. A notification "accept" extra is stored as an accept command, and the extra is then
 * removed. The companion's static methods reach the live instance through a weak reference, so
 * other code can later clear the lock-screen flags or finish the task for a matching call id.
 */
package com.ixvaren.mobile

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.UUID

class MainActivity : ReactActivity() {
  companion object {
    /**
     * Set in onCreate to the newest instance; the weak reference means the companion calls do
     * nothing, or return false, once that Activity has been collected.
     */
    private var activeInstance: WeakReference<MainActivity>? = null
    const val EXTRA_NOTIFICATION_ACTION = "ixvaren_notification_action"

    /**
     * Returns false when no live instance exists, as well as when the instance declines.
     */
    fun restoreAfterIncomingPresentation(callId: String, reason: String): Boolean {
      return activeInstance?.get()?.restoreAfterIncomingPresentation(callId, reason) ?: false
    }

    fun endLockScreenPresentation() {
      // Posted to the UI thread, so callers on any thread can use it.
      activeInstance?.get()?.let { activity ->
        activity.runOnUiThread { activity.endLockScreenPresentationNow() }
      }
    }

    private fun isIncomingPresentation(intent: Intent?): Boolean {
      val uri = intent?.data?.toString() ?: return false
      return uri.startsWith("ixvaren://chat/call/") || uri.startsWith("ixvaren://meeting/")
    }
  }

  /**
   * Random for each instance, so journal records from successive Activity instances can be told
   * apart.
   */
  private val activityInstanceId = UUID.randomUUID().toString()
  /**
   * Only ever turns true (see captureIncomingPresentationState), and it stays true for the life of
   * this instance.
   */
  private var wasLaunchedOverKeyguard = false
  private var incomingCallId: String? = null

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ) {})

  override fun onCreate(savedInstanceState: Bundle?) {
    // Apply the incoming-call lock screen policy before React Native starts rendering.
    setTheme(R.style.AppTheme)
    // Called before super.onCreate so the window policy is in place before the first frame; a
    // non-call launch passes false and clears the flags.
    allowOverLockScreen(isIncomingPresentation(intent))
    // Passing null stops the framework from restoring saved view state; savedInstanceState is
    // still checked below.
    super.onCreate(null)
    // On Android 12+, remove the splash view right away instead of running its
    // exit animation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      splashScreen.setOnExitAnimationListener { it.remove() }
    }
    activeInstance = WeakReference(this)
    captureIncomingPresentationState(intent)
    recordActivityLifecycle("onCreate", intent)
    recordIncomingIntent("MAIN_ACTIVITY_ONCREATE", intent)
    // A recreated instance skips the accept handling, so the accept command is not persisted a
    // second time.
    if (savedInstanceState == null) {
      handleNotificationAction(intent, "onCreate")
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Updates getIntent(), because the lifecycle records read `intent` and would otherwise see the
    // first launch intent.
    setIntent(intent)
    // This only enables the flags; a non-call intent leaves the earlier setting as it was.
    if (isIncomingPresentation(intent)) {
      allowOverLockScreen(true)
    }
    captureIncomingPresentationState(intent)
    recordActivityLifecycle("onNewIntent", intent)
    recordIncomingIntent("MAIN_ACTIVITY_ONNEWINTENT", intent)
    handleNotificationAction(intent, "onNewIntent")
  }

  private fun handleNotificationAction(sourceIntent: Intent?, origin: String) {
    val actionIntent = sourceIntent ?: return
    // The action extra is consumed so the same accept command is not handled twice.
    if (actionIntent.getStringExtra(EXTRA_NOTIFICATION_ACTION) != "accept") return
    // Without a callId the method returns before removing the extra, so the extra stays on the
    // intent.
    val callId = actionIntent.getStringExtra("callId") ?: return
    val callType = actionIntent.getStringExtra("callType") ?: "voice"
    actionIntent.removeExtra(EXTRA_NOTIFICATION_ACTION)
    CallLifecycleJournal.record(
        this,
        callId,
        "ACCEPT_ACTIVITY_ENTERED",
        "MainActivity",
        origin,
        extras = mapOf("action" to "accept"),
    )
    // The accept command is persisted before the presentation is silenced.
    AcceptCommandStore.persist(this, callId, callType)
    CallLifecycleJournal.silencePresentation(this, callId, "native_accept")
  }

  override fun onStart() { super.onStart(); recordActivityLifecycle("onStart", intent) }
  override fun onResume() { super.onResume(); recordActivityLifecycle("onResume", intent) }
  override fun onPostResume() {
    super.onPostResume(); recordActivityLifecycle("onPostResume", intent)
  }
  /**
   * Recorded before super, as are onStop and onDestroy.
   */
  override fun onPause() { recordActivityLifecycle("onPause", intent); super.onPause() }
  override fun onStop() { recordActivityLifecycle("onStop", intent); super.onStop() }
  override fun onDestroy() { recordActivityLifecycle("onDestroy", intent); super.onDestroy() }
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    recordActivityLifecycle(if (hasFocus) "onWindowFocusGained" else "onWindowFocusLost", intent)
  }

  // The intent data is recorded only as a truncated SHA-256 digest.
  private fun recordActivityLifecycle(event: String, sourceIntent: Intent?) {
    val uri = sourceIntent?.data
    val callId = uri?.takeIf { it.toString().startsWith("ixvaren://chat/call/") }
      ?.pathSegments?.lastOrNull()?.substringBefore('?')
      ?: CallLifecycleJournal.activeId(this)
    // Meeting URIs still supply their "type" parameter; a URI without one, or no URI, gives
    // "unknown".
    val callType = uri?.getQueryParameter("type") ?: "unknown"
    val keyguard = getSystemService(KeyguardManager::class.java)
    val decor = window.decorView
    // onCreate writes one more record, carrying the instance id, before the normal lifecycle
    // record.
    if (event == "onCreate") {
      CallLifecycleJournal.record(
        this,
        callId,
        "NATIVE_ACTIVITY_CREATED",
        "MainActivity",
        extras = mapOf("activityInstanceId" to activityInstanceId),
      )
    }
    val power = getSystemService(PowerManager::class.java)
    CallLifecycleJournal.record(
      this,
      callId,
      "MAIN_ACTIVITY_LIFECYCLE",
      "MainActivity",
      event,
      extras = mapOf(
        "callType" to callType,
        "activityInstanceId" to activityInstanceId,
        "taskId" to taskId,
        "elapsedRealtime" to SystemClock.elapsedRealtime(),
        "keyguardLocked" to keyguard.isKeyguardLocked,
        "deviceInteractive" to (power?.isInteractive ?: false),
        "hasWindowFocus" to hasWindowFocus(),
        "windowVisibility" to decor.visibility,
        "isFinishing" to isFinishing,
        "isChangingConfigurations" to isChangingConfigurations,
        "intentAction" to sourceIntent?.action,
        "intentDataHash" to uri?.let { digest(it.toString()) },
      ),
    )
  }

  private fun digest(value: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
    // SHA-256 gives 32 bytes, which is 64 hex characters; only the first 16 (8 bytes) are kept.
    return bytes.joinToString("") { "%02x".format(it) }.take(16)
  }

  private fun recordIncomingIntent(event: String, intent: Intent?) {
    // Only chat call URIs are journaled here; meeting links return at the next line without any
    // record.
    val uri = intent?.data?.takeIf { it.toString().startsWith("ixvaren://chat/call/") }
    val callId = uri?.pathSegments?.lastOrNull()?.substringBefore('?') ?: return
    CallLifecycleJournal.rememberDiagnosticCallId(this, callId)
    CallLifecycleJournal.record(
        this, callId, "MAIN_ACTIVITY_START_REQUESTED", "MainActivity",
        "accept_route")
    CallLifecycleJournal.record(
      this, callId, event, "MainActivity", extras = mapOf("uri" to digest(uri.toString())))
    CallLifecycleJournal.record(this, callId, "MAIN_ACTIVITY_CALL_ID", "MainActivity", "present")
    CallLifecycleJournal.record(
        this, callId, "ACTIVITY_INTENT_URI_RECEIVED", "MainActivity", "success")
    CallLifecycleJournal.record(
        this, callId, "ACTIVITY_CALL_ID_PARSED", "MainActivity", "success")
    CallLifecycleJournal.record(
        this, callId, "NAVIGATION_TARGET_RECEIVED", "MainActivity", "display_only")
  }

  private fun allowOverLockScreen(enabled: Boolean) {
    // API 27 and above uses the Activity methods for both states; older versions add or clear the
    // equivalent window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(enabled)
      setTurnScreenOn(enabled)
    } else if (enabled) {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    } else {
      @Suppress("DEPRECATION")
      window.clearFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
  }

  @Suppress("DEPRECATION")
  private fun endLockScreenPresentationNow() {
    // Drop lock-screen behavior, but keep incomingCallId when the Activity was
    // launched over the keyguard.
    allowOverLockScreen(false)
    // Keeping the id lets a later restoreAfterIncomingPresentation call for the same call still
    // match and finish the task.
    if (!wasLaunchedOverKeyguard) incomingCallId = null
  }

  private fun captureIncomingPresentationState(sourceIntent: Intent?) {
    val uri = sourceIntent?.data ?: return
    if (!isIncomingPresentation(sourceIntent)) return
    incomingCallId = uri.pathSegments.lastOrNull()?.substringBefore('?')
    val keyguard = getSystemService(KeyguardManager::class.java)
    // The value is ORed in, so a later intent that arrives while the device is unlocked does not
    // reset it.
    wasLaunchedOverKeyguard = wasLaunchedOverKeyguard || (keyguard?.isKeyguardLocked == true)
  }

  private fun restoreAfterIncomingPresentation(callId: String, reason: String): Boolean {
    // If the call matches but the keyguard was not locked at launch, the flags are cleared and the
    // next line returns false.
    if (incomingCallId == callId && !wasLaunchedOverKeyguard) allowOverLockScreen(false)
    // A mismatched id, a launch without the keyguard, or an instance already finishing returns
    // false and leaves the task alone.
    if (incomingCallId != callId || !wasLaunchedOverKeyguard || isFinishing) return false
    allowOverLockScreen(false)
    CallLifecycleJournal.record(
      this,
      callId,
      "LOCKSCREEN_PRESENTATION_RESTORE_REQUESTED",
      "MainActivity",
      reason,
    )
    // The whole task is removed, not just this Activity. Returning true tells the caller the task
    // was finished.
    finishAndRemoveTask()
    return true
  }

  override fun invokeDefaultOnBackPressed() {
    // On API 30 and below, back moves the task to the background instead of finishing. The default
    // runs only if moveTaskToBack returns false.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
