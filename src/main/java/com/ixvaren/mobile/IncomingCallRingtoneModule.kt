/*
 * Plays the device ringtone for an incoming call when JavaScript asks for it, stops it, and
 * reports its state back through React Native promises. start() bumps a generation counter,
 * releases any earlier ringtone, resolves a ringtone URI, configures a Ringtone and stores it in
 * the fields and in CallLifecycleJournal before calling play(). stopInternal() is the single place
 * that clears those same fields and the journal's reference, and both start() and stop() go
 * through it. Every JS entry point turns a null or blank call id into "unknown" and logs
 * requested/resolved diagnostics keyed by that id.
 */
package com.ixvaren.mobile

import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.atomic.AtomicLong

class IncomingCallRingtoneModule(
  private val context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {
  /**
   * Holds the currently playing instance; isPlaying() and stop() read it and stopInternal() nulls
   * it.
   */
  private var ringtone: Ringtone? = null
  private var ringtoneUri: Uri? = null
  /**
   * Incremented only by start() and read by stop(); it is used only as a diagnostic value.
   */
  private val generation = AtomicLong(0)
  /**
   * Diagnostic player id; stopInternal() clears it, so it is null whenever no ringtone is held.
   */
  private var instanceId: String? = null

  override fun getName(): String = "IxvarenIncomingCallRingtone"

  @ReactMethod
  fun start(callId: String?, promise: Promise) {
    // For example, null or "  " both become "unknown".
    val safeCallId = callId?.takeIf { it.isNotBlank() } ?: "unknown"
    val gen = generation.incrementAndGet()
    // Combines this module's identity hash with nanoTime, so successive starts get different ids.
    val id = "js-native-${System.identityHashCode(this)}-${System.nanoTime()}"
    instanceId = id
    CallLifecycleJournal.recordAudioDiagnostic(context, safeCallId, "JS_NATIVE_START_REQUESTED", "JS", "activity_prompt", mapOf("playerId" to id, "generation" to gen))
    try {
      // Releases any earlier ringtone so only one instance is ever held, and also clears the
      // instanceId just assigned, which is why it is set again before play().
      stopInternal()
      // Prefers the user's chosen ringtone and falls back to the system default URI.
      val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
      if (uri == null) {
        CallLifecycleJournal.recordAudioDiagnostic(context, safeCallId, "JS_NATIVE_START_ERROR", "JS", "activity_prompt", mapOf("playerId" to id, "generation" to gen, "error" to "uri_unavailable"))
        promise.resolve(false)
        return
      }
      val instance = RingtoneManager.getRingtone(context, uri)
      if (instance == null) {
        CallLifecycleJournal.recordAudioDiagnostic(context, safeCallId, "JS_NATIVE_START_ERROR", "JS", "activity_prompt", mapOf("playerId" to id, "generation" to gen, "error" to "player_unavailable"))
        promise.resolve(false)
        return
      }
      // Set before play() so playback uses ringtone usage rather than the default attributes.
      instance.audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      ringtoneUri = uri
      ringtone = instance
      instanceId = id
      CallLifecycleJournal.setRingtone(instance)
      instance.play()
      CallLifecycleJournal.recordAudioDiagnostic(context, safeCallId, "JS_NATIVE_START_RESOLVED", "JS", "activity_prompt", mapOf("playerId" to id, "generation" to gen, "isPlaying" to instance.isPlaying))
      // Resolves with whatever isPlaying reports right after play(), not a fixed true.
      promise.resolve(instance.isPlaying)
    } catch (error: Throwable) {
      // Any failure releases whatever was stored before rejecting, so no half-started state
      // remains.
      stopInternal()
      CallLifecycleJournal.record(context, safeCallId, "JS_NATIVE_START_ERROR", "JS", null, error, mapOf("source" to "activity_prompt", "playerId" to id, "generation" to gen))
      promise.reject("SYSTEM_RINGTONE_START_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun stop(callId: String?, reason: String?) {
    val safeCallId = callId?.takeIf { it.isNotBlank() } ?: "unknown"
    val id = instanceId
    val gen = generation.get()
    // The id and generation are captured before stopInternal() clears them; the isPlaying read is
    // wrapped so a throwing ringtone logs false instead of aborting the stop.
    CallLifecycleJournal.recordAudioDiagnostic(context, safeCallId, "JS_NATIVE_STOP_REQUESTED", "JS", "activity_prompt", mapOf("playerId" to id, "generation" to gen, "reason" to (reason ?: "unspecified"), "playingStateAtAccept" to (runCatching { ringtone?.isPlaying == true }.getOrDefault(false))))
    stopInternal()
    CallLifecycleJournal.recordAudioDiagnostic(context, safeCallId, "JS_NATIVE_STOP_RESOLVED", "JS", "activity_prompt", mapOf("playerId" to id, "generation" to gen, "playingStateAfterAccept" to false))
  }

  @ReactMethod
  fun getOwnership(callId: String?, promise: Promise) {
    val safeCallId = callId?.takeIf { it.isNotBlank() } ?: "unknown"
    // Suppression is checked first, so a suppressed call reports SUPPRESSED even when a native
    // owner is also active.
    val ownership = when {
      CallLifecycleJournal.presentationSuppressed(context, safeCallId) -> "SUPPRESSED"
      CallLifecycleJournal.nativeRingtoneOwnerActive(safeCallId) -> "NATIVE_ACTIVE"
      else -> "NONE"
    }
    promise.resolve(ownership)
  }

  @ReactMethod
  fun isPlaying(promise: Promise) {
    promise.resolve(ringtone?.isPlaying == true)
  }

  @ReactMethod
  fun getActiveUri(promise: Promise) {
    promise.resolve(ringtoneUri?.toString())
  }

  /**
   * With no ringtone held it only clears the fields and the journal's reference, so repeated calls
   * are harmless.
   */
  private fun stopInternal() {
    ringtone?.stop()
    CallLifecycleJournal.setRingtone(null)
    ringtone = null
    ringtoneUri = null
    instanceId = null
  }
}
