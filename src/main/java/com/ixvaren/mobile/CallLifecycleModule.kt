/*
 * Bridges React Native to the app's native call handling. JS calls start and stop a foreground
 * service for ongoing calls or meetings, post incoming-call notifications, journal lifecycle and
 * audio events, and claim or complete pending accept commands. In the other direction, four
 * app-private broadcast receivers turn native actions (stop share, accept command available,
 * reject, hang up) into JS device events. The receivers are registered at construction, and
 * invalidate unregisters them and stops the service.
 */
package com.ixvaren.mobile

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class CallLifecycleModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
    /**
     * JS looks the module up under this name, so renaming it breaks every caller.
     */
    override fun getName(): String = "IxvarenCallLifecycle"

    /**
     * unregisterReceiver throws if the receiver is not registered, so each call is wrapped on its
     * own and one failure cannot skip the rest or the service shutdown.
     */
    override fun invalidate() {
        runCatching { context.unregisterReceiver(commandWakeReceiver) }
        runCatching { context.unregisterReceiver(rejectReceiver) }
        runCatching { context.unregisterReceiver(hangupReceiver) }
        runCatching { context.unregisterReceiver(stopShareReceiver) }
        CallForegroundService.stopAll(context)
        super.invalidate()
    }

    @ReactMethod
    fun showIncomingCallNotification(
        callId: String,
        callType: String,
        title: String?,
        body: String?,
        promise: Promise,
    ) {
        // Resolves the promise with whatever present returns, passing a fixed origin tag plus null
        // and false for the remaining arguments.
        promise.resolve(
            IncomingCallNotifier.present(
                context,
                callId,
                callType,
                title,
                body,
                null,
                "realtime_background",
                false,
            ),
        )
    }

    @ReactMethod
    fun startCall(callType: String) {
        // An untitled, non-sharing call; 0.0 makes startOngoing fall back to the current clock for
        // the start time.
        startOngoing("call", callType, null, 0.0, false)
    }

    @ReactMethod
    fun startOngoing(kind: String, callType: String, title: String?, startedAtMs: Double, sharing: Boolean) {
        // Any kind other than "meeting" is sent as "call". JS numbers arrive as Double, so a
        // positive start time such as 1.5e12 becomes 1500000000000L, while 0 or a negative value
        // means now.
        val intent = Intent(context, CallForegroundService::class.java)
            .setAction(CallForegroundService.ACTION_START)
            .putExtra(CallForegroundService.EXTRA_CALL_TYPE, callType)
            .putExtra(CallForegroundService.EXTRA_KIND, if (kind == "meeting") "meeting" else "call")
            .putExtra(CallForegroundService.EXTRA_TITLE, title)
            .putExtra(CallForegroundService.EXTRA_STARTED_AT, if (startedAtMs > 0.0) startedAtMs.toLong() else System.currentTimeMillis())
            .putExtra(CallForegroundService.EXTRA_SHARING, sharing)
        // From API 26 a service started this way must be launched with startForegroundService,
        // which then requires it to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    @ReactMethod
    fun stopCall() {
        // Besides stopping the service, this also ends any lock-screen presentation.
        CallForegroundService.stopAll(context)
        MainActivity.endLockScreenPresentation()
    }

    @ReactMethod
    fun stopScreenShareService() {
        CallForegroundService.stopScreenShareService(context)
    }

    @ReactMethod
    fun isOngoingServiceRunning(promise: Promise) {
        // Treats the service as running only while a notification with its id is posted; a missing
        // NotificationManager yields false through the == true check.
        val active = context.getSystemService(NotificationManager::class.java)
            ?.activeNotifications
            ?.any { it.id == CallForegroundService.NOTIFICATION_ID } == true
        promise.resolve(active)
    }

    @ReactMethod
    fun setOrientationUnlocked(unlocked: Boolean) {
        // Without a current activity the request is dropped silently; the orientation change
        // itself is posted to the UI thread.
        val activity = reactApplicationContext.currentActivity ?: return
        activity.runOnUiThread {
            activity.requestedOrientation = if (unlocked) ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    @ReactMethod
    fun endLockScreenPresentation() {
        MainActivity.endLockScreenPresentation()
    }

    @ReactMethod
    fun recordIncomingEvent(callId: String, event: String) {
        // Blank ids or events are dropped silently instead of being journaled.
        if (callId.isBlank() || event.isBlank()) return
        CallLifecycleJournal.record(context, callId, event, "ReactNative")
    }

    @ReactMethod
    fun getActiveCallId(promise: Promise) {
        promise.resolve(CallLifecycleJournal.activeId(context))
    }

    @ReactMethod
    fun recordAudioDiagnostic(callId: String, event: String, source: String, playerId: String, generation: String, playingState: String) {
        if (callId.isBlank() || event.isBlank()) return
        // The extra map carries the JS player details plus the current process id.
        CallLifecycleJournal.recordAudioDiagnostic(context, callId, event, "JS", source, mapOf(
            "playerId" to playerId,
            "generation" to generation,
            "playingState" to playingState,
            "processId" to android.os.Process.myPid(),
        ))
    }

    @ReactMethod
    fun claimPendingAcceptCommand(promise: Promise) {
        // Resolves null when claim returns nothing, otherwise that result's string form.
        promise.resolve(AcceptCommandStore.claim(context)?.toString())
    }

    @ReactMethod
    fun completePendingAcceptCommand(commandId: String, state: String, resultCode: String?, promise: Promise) {
        // A null resultCode is stored as an empty string.
        promise.resolve(
            AcceptCommandStore.complete(context, commandId, state, resultCode.orEmpty())?.toString(),
        )
    }

    @ReactMethod
    fun reconcileIncomingPresentation(callId: String, authoritativeState: String, source: String, promise: Promise) {
        // A blank id resolves "NOOP" without writing anything to the journal.
        if (callId.isBlank()) {
            promise.resolve("NOOP")
            return
        }
        CallLifecycleJournal.record(context, callId, "RECONCILE_INCOMING_PRESENTATION_ENTRY", source, authoritativeState)
        CallLifecycleJournal.record(context, callId, "RECONCILE_REQUESTED", source, authoritativeState)
        // "ringing" leaves the presentation alone. Any other state silences it, and every state
        // except "connected" also restores the activity: "ended" does both and resolves "APPLIED",
        // while "connected" only silences.
        val result = if (authoritativeState == "ringing") {
            "NOOP"
        } else {
            CallLifecycleJournal.silencePresentation(context, callId, source)
            if (authoritativeState != "connected") MainActivity.restoreAfterIncomingPresentation(callId, authoritativeState)
            "APPLIED"
        }
        CallLifecycleJournal.record(context, callId, "RECONCILE_RESULT", source, result)
        CallLifecycleJournal.record(context, callId, "RECONCILE_INCOMING_PRESENTATION_EXIT", source, result)
        promise.resolve(result)
    }

    /**
     * Each receiver forwards its broadcast to JS as a device event; none of them read the intent
     * except the reject receiver.
     */
    private val stopShareReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("ixvaren.stopShareRequested", null)
        }
    }

    private val rejectReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            // Broadcasts without a callId extra are ignored.
            val callId = intent?.getStringExtra("callId") ?: return
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("ixvaren.rejectRequested", callId)
        }
    }

    private val commandWakeReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("ixvaren.acceptCommandAvailable", null)
        }
    }

    private val hangupReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("ixvaren.ongoingHangup", null)
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below the four
     * receiver properties or it would register nulls.
     */
    init {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The flags overload
        // exists from API 26 on, so older platforms register without it.
        fun register(receiver: BroadcastReceiver, filter: IntentFilter, flags: Int) =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.registerReceiver(receiver, filter, flags) else context.registerReceiver(receiver, filter)
        register(
            stopShareReceiver,
            IntentFilter(CallForegroundService.ACTION_STOP_SHARE),
            Context.RECEIVER_NOT_EXPORTED,
        )
        register(
            commandWakeReceiver,
            IntentFilter(AcceptCommandStore.ACTION_COMMAND_AVAILABLE),
            Context.RECEIVER_NOT_EXPORTED,
        )
        register(
            rejectReceiver,
            IntentFilter(ACTION_REJECT_REQUESTED),
            Context.RECEIVER_NOT_EXPORTED,
        )
        register(
            hangupReceiver,
            IntentFilter(CallForegroundService.ACTION_HANGUP),
            Context.RECEIVER_NOT_EXPORTED,
        )
    }

    companion object {
        /**
         * Broadcast action the reject receiver listens for; senders must use this exact string.
         */
        const val ACTION_REJECT_REQUESTED = "com.ixvaren.mobile.REJECT_REQUESTED"
    }
}
