/*
 * Starts a repeating incoming-call vibration only when the ringer is in vibrate mode, and stops it
 * on request from JavaScript. start() reads the ringer mode and returns a status string early when
 * already active, when the ringer is silent or normal, or when there is no vibrator; otherwise it
 * builds a looping waveform and picks the vibrate overload that fits the SDK level. Each step
 * writes one JSON line to logcat through emit(), and each outcome branch persists a JSON snapshot
 * via saveSnapshot() to SharedPreferences and to a file in external app storage.
 * getDiagnosticSnapshot() returns the stored snapshot. The active flag is shared by start(),
 * stop() and isActive().
 */
package com.ixvaren.mobile

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import org.json.JSONObject

class IncomingCallVibrationModule(
  private val context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {
  /**
   * Becomes true only after a vibrate call returns normally, and false again in stop(); while
   * true, start() does not vibrate again.
   */
  private var active = false
  private val preferences by lazy {
    context.getSharedPreferences("ixvaren_incoming_vibration", Context.MODE_PRIVATE)
  }

  override fun getName(): String = "IxvarenIncomingCallVibration"

  @ReactMethod
  fun start(promise: Promise) {
    // One timestamp string is shared by every event and snapshot of a single start() call, so its
    // log lines can be matched up.
    val timestamp = System.currentTimeMillis().toString()
    emit("START_REQUEST", timestamp, null, null, "not_selected", null, null, null)
    val rawMode = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode
    val mappedMode = when (rawMode) {
      AudioManager.RINGER_MODE_SILENT -> "SILENT"
      AudioManager.RINGER_MODE_VIBRATE -> "VIBRATE"
      AudioManager.RINGER_MODE_NORMAL -> "NORMAL"
      else -> "UNKNOWN"
    }
    emit("RINGER_MODE_READ", timestamp, rawMode, mappedMode, "not_selected", "pending", null, null)

    // This check runs before the ringer policy, so a second start while vibrating resolves
    // "already_active" whatever the current mode is.
    if (active) {
      saveSnapshot(timestamp, rawMode, mappedMode, "already_active", true, "pending", "already_active", null, true)
      emit("POLICY_SELECTED", timestamp, rawMode, mappedMode, "already_active", "policy_not_selected", true, null)
      promise.resolve("already_active")
      return
    }
    // Only VIBRATE mode vibrates. SILENT gives "skipped_silent", and NORMAL or any unmapped value
    // gives "skipped_normal".
    if (rawMode != AudioManager.RINGER_MODE_VIBRATE) {
      val result = if (rawMode == AudioManager.RINGER_MODE_SILENT) "skipped_silent" else "skipped_normal"
      saveSnapshot(timestamp, rawMode, mappedMode, "policy_skip", false, "policy_skip", "skipped_policy", null, false)
      emit("POLICY_SELECTED", timestamp, rawMode, mappedMode, "policy_skip", "policy_skip", null, null)
      promise.resolve(result)
      return
    }

    val vibrator = vibrator()
    // The vibrator is registered with the journal before the hasVibrator check; stop() is what
    // clears it.
    CallLifecycleJournal.setVibrator(vibrator)
    // These strings are only labels for logs and snapshots; they follow the same SDK split that
    // vibrator() and the vibrate branches below use.
    val vibrationPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      "VibratorManager.defaultVibrator"
    } else {
      "Vibrator"
    }
    val usage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      "VibrationAttributes.USAGE_RINGTONE"
    } else {
      "AudioAttributes.USAGE_NOTIFICATION_RINGTONE"
    }
    emit("VIBRATOR_RESOLVED", timestamp, rawMode, mappedMode, vibrationPath, usage, true, null)
    if (!vibrator.hasVibrator()) {
      emit("HAS_VIBRATOR", timestamp, rawMode, mappedMode, vibrationPath, usage, false, null)
      saveSnapshot(timestamp, rawMode, mappedMode, "vibrator_unavailable", false, usage, "skipped_unavailable", null, false)
      promise.resolve("skipped_unavailable")
      return
    }
    emit("HAS_VIBRATOR", timestamp, rawMode, mappedMode, vibrationPath, usage, true, null)

    // Timings alternate off/on starting with off: 0 off, 550 on, 350 off, 550 on, 1200 off, making
    // a 2650 ms cycle; repeat index 0 loops from the start.
    val waveform = longArrayOf(0, 550, 350, 550, 1200)
    try {
      // Below API 26 there is no VibrationEffect, so effect is null and the raw pattern overload
      // is used instead.
      val effect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        VibrationEffect.createWaveform(waveform, 0)
      } else {
        null
      }
      emit("EFFECT_CREATED", timestamp, rawMode, mappedMode, vibrationPath, usage, true, null)
      // There are three paths: API 33+ uses VibrationAttributes with ringtone usage, below 26 uses
      // the deprecated pattern overload, and 26 to 32 uses the effect with AudioAttributes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && effect != null) {
        val attributes = VibrationAttributes.Builder()
          .setUsage(VibrationAttributes.USAGE_RINGTONE)
          .build()
        emit("VIBRATE_BEFORE_CALL", timestamp, rawMode, mappedMode, vibrationPath, usage, true, null, "vibrate(effect, VibrationAttributes)")
        vibrator.vibrate(effect, attributes)
      } else if (effect == null) {
        emit("VIBRATE_BEFORE_CALL", timestamp, rawMode, mappedMode, vibrationPath, usage, true, null, "vibrate(pattern, repeatIndex=0)")
        @Suppress("DEPRECATION")
        vibrator.vibrate(waveform, 0)
      } else {
        val attributes = AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
        emit("VIBRATE_BEFORE_CALL", timestamp, rawMode, mappedMode, vibrationPath, usage, true, null, "vibrate(effect, AudioAttributes)")
        @Suppress("DEPRECATION")
        vibrator.vibrate(effect, attributes)
      }
      // Set only after vibrate returns normally; on an exception active stays false, so a later
      // start() tries again.
      active = true
      // The vibrating state can only be observed from API 31 on
      val postState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) readVibratingState(vibrator) else false
      saveSnapshot(timestamp, rawMode, mappedMode, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "VibratorManager" else "Vibrator", true, usage, "executed", null, postState)
      emit("VIBRATE_AFTER_CALL", timestamp, rawMode, mappedMode, vibrationPath, usage, true, null, "returned_normally")
      emit("POST_STATE", timestamp, rawMode, mappedMode, vibrationPath, usage, true, null, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { if (postState) "VIBRATING" else "NOT_VIBRATING" } else { "NOT_OBSERVABLE" })
      promise.resolve("started")
    } catch (error: Throwable) {
      emit("VIBRATE_AFTER_CALL", timestamp, rawMode, mappedMode, vibrationPath, usage, true, error, "exception")
      saveSnapshot(timestamp, rawMode, mappedMode, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "VibratorManager" else "Vibrator", true, usage, "exception", error.toString(), false)
      promise.reject("VIBRATE_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun stop() {
    val timestamp = System.currentTimeMillis().toString()
    emit("STOP_REQUEST", timestamp, null, null, "not_selected", null, null, null, "stop")
    // Cancels unconditionally, even if start() skipped or never ran, and resolves no promise.
    vibrator().cancel()
    CallLifecycleJournal.setVibrator(null)
    active = false
  }

  @ReactMethod
  fun isActive(promise: Promise) {
    promise.resolve(active)
  }

  @ReactMethod
  fun getDiagnosticSnapshot(promise: Promise) {
    promise.resolve(preferences.getString("snapshot", null))
  }

  /**
   * API 31+ goes through VibratorManager's default vibrator; older levels use the deprecated
   * VIBRATOR_SERVICE lookup.
   */
  private fun vibrator(): Vibrator {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
      manager.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
  }

  /**
   * Looks up isVibrating by reflection; any failure, such as a missing method or a non-Boolean
   * result, yields false.
   */
  private fun readVibratingState(vibrator: Vibrator): Boolean {
    return runCatching {
      val method = vibrator.javaClass.getMethod("isVibrating")
      method.invoke(vibrator) as Boolean
    }.getOrDefault(false)
  }

  /**
   * Overwrites the single "snapshot" key, so only the latest outcome is kept. policyBranch is
   * derived from mappedMode, so an already_active call in VIBRATE mode still records "VIBRATE".
   */
  private fun saveSnapshot(
    timestamp: String,
    rawMode: Int,
    mappedMode: String,
    vibratorPath: String,
    hasVibrator: Boolean,
    usage: String,
    invocationResult: String,
    exception: String?,
    postState: Boolean
  ) {
    val snapshot = JSONObject()
      .put("timestamp", timestamp)
      .put("sdkLevel", Build.VERSION.SDK_INT)
      .put("rawRingerMode", rawMode)
      .put("mappedRingerMode", mappedMode)
      .put("policyBranch", if (mappedMode == "VIBRATE") "VIBRATE" else "SKIP")
      .put("vibratorApiPath", vibratorPath)
      .put("hasVibrator", hasVibrator)
      .put("attributesApi", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) "VibrationAttributes" else "AudioAttributes")
      .put("usage", usage)
      .put("waveform", "[0,550,350,550,1200]")
      .put("repeatIndex", 0)
      .put("nativeMethodEntered", true)
      .put("vibrateInvocationResult", invocationResult)
      .put("vibrateException", exception ?: JSONObject.NULL)
      .put("postVibrateStateObservable", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      .put("postVibrateSystemState", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { if (postState) "VIBRATING" else "NOT_VIBRATING" } else "NOT_OBSERVABLE")
    // apply() writes asynchronously; the external file copy is written right after.
    preferences.edit().putString("snapshot", snapshot.toString()).apply()
    writeExternalSnapshot(snapshot)
  }

  private fun emit(
    event: String,
    timestamp: String,
    rawMode: Int?,
    mappedMode: String?,
    vibratorPath: String?,
    usage: String?,
    hasVibrator: Boolean?,
    exception: Throwable?,
    result: String? = null
  ) {
    // Nullable values are stored as JSONObject.NULL so their keys always appear; vibratorApiPath
    // is passed as-is, and every caller supplies a non-null value.
    val payload = JSONObject()
      .put("EVENT", event)
      .put("timestamp", timestamp)
      .put("SDK_INT", Build.VERSION.SDK_INT)
      .put("rawRingerMode", rawMode ?: JSONObject.NULL)
      .put("mappedPolicy", mappedMode ?: JSONObject.NULL)
      .put("vibratorApiPath", vibratorPath)
      .put("hasVibrator", hasVibrator ?: JSONObject.NULL)
      .put("usage", usage ?: JSONObject.NULL)
      .put("waveform", "[0,550,350,550,1200]")
      .put("repeatIndex", 0)
      .put("exceptionClass", exception?.javaClass?.name ?: JSONObject.NULL)
      .put("exceptionMessage", exception?.message ?: JSONObject.NULL)
      .put("result", result ?: JSONObject.NULL)
    Log.i(TAG, payload.toString())
  }

  /**
   * The early return exits when external storage is unavailable. Any write error is logged as a
   * warning instead of propagating, and each write replaces the previous file.
   */
  private fun writeExternalSnapshot(snapshot: JSONObject) {
    runCatching {
      val directory = (context.getExternalFilesDir("diagnostics") ?: return).apply {
        if (!exists()) mkdirs()
      }
      File(directory, "latest-incoming-vibration.json")
        .outputStream()
        .use { it.write(snapshot.toString().toByteArray(Charsets.UTF_8)) }
    }.onFailure {
      Log.w(
        TAG,
        JSONObject()
          .put("EVENT", "SNAPSHOT_WRITE_FAILURE")
          .put("exceptionClass", it.javaClass.name)
          .put("exceptionMessage", it.message)
          .toString()
      )
    }
  }

  companion object {
    private const val TAG = "IXVAREN_CALL_VIBRATION"
  }
}
