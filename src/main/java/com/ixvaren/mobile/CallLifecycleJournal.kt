/*
 * Tracks the native ringing state of one incoming call at a time and writes a JSON diagnostic
 * journal of every step. begin claims a call id as active unless that id is already active or has
 * been recorded as terminal. startRingtone and startVibration start looping alerts and keep their
 * handles in shared volatile fields. silencePresentation stops those alerts and the notification
 * but leaves the call active, while cleanup also clears the active id and records the id as
 * terminal, so later begin calls for it return false and later cleanup calls only log. State lives
 * in three places: in-memory fields that are lost with the process, SharedPreferences sets of
 * terminal and suppressed ids, and a persisted active id. Every step goes through record, which
 * logs at once and then appends to files on a background thread.
 */
package com.ixvaren.mobile

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Process
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

object CallLifecycleJournal {
  private const val FILE = "latest-incoming-call-lifecycle.json"
  private const val TRACE_DIR = "incoming-call-traces"
  private const val PREFS = "ixvaren_call_lifecycle"
  private const val TERMINAL_PREFS = "ixvaren_terminal_call_ids"
  private const val DIAGNOSTIC_ACTIVE_PREFS = "ixvaren_diagnostic_active_call"
  private const val DIAGNOSTIC_ACTIVE_KEY = "callId"
  /**
   * Caps the terminal-id set: once it holds 32 ids, each new id evicts the one with the oldest
   * stored timestamp.
   */
  private const val TERMINAL_LIMIT = 32
  /**
   * Maximum number of entries kept in both the combined journal and each per-call trace file;
   * older entries are removed from the front.
   */
  private const val JOURNAL_LIMIT = 2000
  /**
   * Per-process counter that orders journal entries even when their wall-clock timestamps are
   * equal.
   */
  private val sequence = AtomicLong(0)
  /**
   * A single daemon thread runs the journal file writes one at a time in submission order, and it
   * does not keep the process alive.
   */
  private val writeExecutor =
    Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "ixvaren-call-diagnostic-writer").apply { isDaemon = true }
    }
  /**
   * A new random id is made each time this object is loaded, so entries from different processes
   * can be told apart even when their sequence numbers repeat.
   */
  private val processStartId = UUID.randomUUID().toString()
  private const val PROCESS_START_PREFS = "ixvaren_diagnostic_process"
  private const val PROCESS_START_KEY = "processStartId"
  /**
   * Held only in memory, so a fresh process starts with no active call even if a persisted id
   * remains in DIAGNOSTIC_ACTIVE_PREFS.
   */
  @Volatile private var activeCallId: String? = null
  @Volatile private var ringtone: Ringtone? = null
  @Volatile private var ringtoneInstanceId: String? = null
  /**
   * Increases once per startRingtone call, so stop events can be matched to the start that
   * produced them.
   */
  @Volatile private var ringtoneGeneration = 0L
  @Volatile private var vibrator: Vibrator? = null
  fun isTerminal(context: Context, callId: String): Boolean = context.getSharedPreferences(TERMINAL_PREFS, Context.MODE_PRIVATE).contains(callId)
  /**
   * The key list is read before the new id is written, so keys.size is the count before insertion:
   * with 32 stored ids, take(32 - 32 + 1) = 1 removes the single oldest, and the new id sorts last
   * because its timestamp is the newest.
   */
  private fun rememberTerminal(context: Context, callId: String, reason: String, owner: String) {
    val prefs = context.getSharedPreferences(TERMINAL_PREFS, Context.MODE_PRIVATE)
    val keys = prefs.all.keys.toMutableList()
    if (prefs.contains(callId)) {
      record(context, callId, "DUPLICATE_TERMINAL_IGNORED", owner, "already_recorded")
      return
    }
    prefs.edit().putLong(callId, System.currentTimeMillis()).apply()
    // Drop the oldest ids so only the newest TERMINAL_LIMIT remain.
    (keys + callId)
      .sortedBy { prefs.getLong(it, 0L) }
      .take(maxOf(0, keys.size - TERMINAL_LIMIT + 1))
      .forEach { prefs.edit().remove(it).apply() }
    record(context, callId, "TERMINAL_CALL_ID_RECORDED", owner, reason)
  }
  /**
   * Returns true only when this call takes ownership. A terminal id is rejected first, so a late
   * duplicate delivery for an ended call cannot restart it. A repeat of the current id is rejected
   * without touching state.
   */
  fun begin(context: Context, callId: String, owner: String): Boolean {
    if (isTerminal(context, callId)) {
      record(context, callId, "STALE_INCOMING_IGNORED", owner, "terminal_call_id_recorded")
      return false
    }
    if (activeCallId == callId) {
      record(context, callId, "DUPLICATE_INCOMING_IGNORED", owner, "already_active")
      return false
    }
    activeCallId = callId
    // The id is also persisted so that activeId(context) can still report it after the in-memory
    // field has been lost.
    context.getSharedPreferences(DIAGNOSTIC_ACTIVE_PREFS, Context.MODE_PRIVATE).edit().putString(DIAGNOSTIC_ACTIVE_KEY, callId).apply()
    record(context, callId, "CALL_LIFECYCLE_STARTED", owner)
    return true
  }
  fun setRingtone(value: Ringtone?) {
    // The ringtone held before is stopped, so a replaced looping ringtone never plays on unreachable.
    ringtone?.stop()
    ringtone = value
  }
  fun setVibrator(value: Vibrator?) {
    vibrator = value
  }

  /**
   * A blank id is ignored, so it never overwrites a stored active id.
   */
  fun rememberDiagnosticCallId(context: Context, callId: String) {
    if (callId.isNotBlank()) {
      context.getSharedPreferences(DIAGNOSTIC_ACTIVE_PREFS, Context.MODE_PRIVATE).edit().putString(DIAGNOSTIC_ACTIVE_KEY, callId).apply()
    }
  }

  /**
   * Removes the stored id only if it still matches, so ending an older call does not erase the
   * record of a newer one.
   */
  fun clearDiagnosticCallId(context: Context, callId: String) {
    val prefs = context.getSharedPreferences(DIAGNOSTIC_ACTIVE_PREFS, Context.MODE_PRIVATE)
    if (prefs.getString(DIAGNOSTIC_ACTIVE_KEY, null) == callId) {
      prefs.edit().remove(DIAGNOSTIC_ACTIVE_KEY).apply()
    }
  }

  /**
   * Prefers the in-memory id and falls back to the persisted one, for example in a fresh process
   * where activeCallId is still null.
   */
  fun activeId(context: Context): String? =
    activeCallId ?: context.getSharedPreferences(DIAGNOSTIC_ACTIVE_PREFS, Context.MODE_PRIVATE).getString(DIAGNOSTIC_ACTIVE_KEY, null)

  fun activeId(): String? = activeCallId

  fun recordMissing(context: Context, callId: String, event: String, owner: String) {
    record(context, callId, "MISSING_$event", owner, "not_observed")
  }

  /**
   * True only while this call is the active one and a ringtone handle is held; it stays false
   * after a stop or after a failed start.
   */
  fun nativeRingtoneOwnerActive(callId: String): Boolean = activeCallId == callId && ringtone != null

  private const val SUPPRESSED_PREFS = "ixvaren_suppressed_incoming_calls"
  /**
   * A call counts as suppressed once either silencePresentation or cleanup has run for it, because
   * cleanup also records the id as terminal.
   */
  fun presentationSuppressed(context: Context, callId: String): Boolean = context.getSharedPreferences(SUPPRESSED_PREFS, Context.MODE_PRIVATE).contains(callId) || isTerminal(context, callId)
  private fun rememberSuppressed(context: Context, callId: String) = context.getSharedPreferences(SUPPRESSED_PREFS, Context.MODE_PRIVATE).edit().putLong(callId, System.currentTimeMillis()).apply()

  fun recordAudioDiagnostic(
    context: Context,
    callId: String,
    event: String,
    owner: String,
    source: String? = null,
    extras: Map<String, Any?> = emptyMap(),
  ) {
    // The source key is merged last, so it replaces any "source" entry in extras, and it is
    // written as JSON null when source is null.
    record(context, callId, event, owner, extras = extras + mapOf("source" to source))
  }

  /**
   * Returns true when the call ends up cleaned: a second cleanup for the same id only logs and
   * returns true. Returns false, changing nothing, when a different call is active. When no call
   * is active, as in a fresh process, the cleanup still proceeds.
   */
  fun cleanup(context: Context, callId: String, reason: String, owner: String): Boolean {
    record(context, callId, "NATIVE_PRESENTATION_CLEANUP", owner, "requested", extras = mapOf("reason" to reason))
    if (isTerminal(context, callId)) {
      record(context, callId, "DUPLICATE_TERMINAL_IGNORED", owner, "idempotent_cleanup")
      return true
    }
    val currentActiveCallId = activeCallId
    if (currentActiveCallId != null && currentActiveCallId != callId) {
      record(context, callId, "CANCEL_MATCH_RESULT", owner, "ignored_wrong_call_id", extras = mapOf("activeCallId" to currentActiveCallId))
      return false
    }
    record(context, callId, "NOTIFICATION_CANCEL_REQUEST", owner, extras = mapOf("notificationId" to callId.hashCode()))
    // Cancels the notification whose id is callId.hashCode(), so this matches only a notification
    // that was posted under that same id. A failure is logged and teardown continues.
    runCatching { context.getSystemService(NotificationManager::class.java).cancel(callId.hashCode()) }
      .onSuccess { record(context, callId, "NOTIFICATION_CANCEL_RESULT", owner, "success") }
      .onFailure { record(context, callId, "NOTIFICATION_CANCEL_RESULT", owner, "failure", it) }
    // Instance id, generation and playing state are captured before the stop, so the logged stop
    // event describes the ringtone that was actually stopped.
    val stopInstanceId = ringtoneInstanceId
    val stopGeneration = ringtoneGeneration
    val wasPlaying = runCatching { ringtone?.isPlaying == true }.getOrDefault(false)
    recordAudioDiagnostic(context, callId, "NATIVE_STOP_REQUESTED", "NATIVE", owner, mapOf("instanceId" to stopInstanceId, "generation" to stopGeneration, "reason" to reason, "isPlayingBeforeStop" to wasPlaying))
    // If stop() throws, the lines after it in this block are skipped, so the ringtone handle and
    // instance id remain set.
    runCatching { ringtone?.stop(); ringtone = null; ringtoneInstanceId = null }
      .onSuccess { recordAudioDiagnostic(context, callId, "NATIVE_STOP_CONFIRMED", "NATIVE", owner, mapOf("instanceId" to stopInstanceId, "generation" to stopGeneration, "isPlayingBeforeStop" to wasPlaying, "isPlayingAfterStop" to false)) }
      .onFailure { record(context, callId, "NATIVE_STOP_ERROR", "NATIVE", error = it, extras = mapOf("instanceId" to stopInstanceId, "generation" to stopGeneration, "reason" to reason)) }
    record(context, callId, "NATIVE_VIBRATION_STOP_REQUEST", owner, reason)
    runCatching { vibrator?.cancel(); vibrator = null }
      .onSuccess { record(context, callId, "NATIVE_VIBRATION_STOP_RESULT", owner, "success") }
      .onFailure { record(context, callId, "NATIVE_VIBRATION_STOP_RESULT", owner, "failure", it) }
    // These steps run in order: the in-memory id is cleared, the persisted id is cleared only if
    // it still matches, and the id is added to the suppressed set and then the terminal set, which
    // makes any later begin for it return false.
    activeCallId = null
    clearDiagnosticCallId(context, callId)
    rememberSuppressed(context, callId)
    rememberTerminal(context, callId, reason, owner)
    record(context, callId, "INCOMING_STATE_CLEAR_RESULT", owner, "success")
    record(context, callId, "CALL_LIFECYCLE_TERMINATED", owner, reason)
    return true
  }

  /**
   * Each attempt gets a unique instance id and the next generation number. The instance id is
   * published before playback starts, so a concurrent stop logs it even if play() later fails.
   * Every exception becomes a logged false.
   */
  fun startRingtone(context: Context, callId: String, owner: String): Boolean {
    val instanceId = "native-${System.identityHashCode(this)}-${System.nanoTime()}"
    // This locks the same monitor as the journal writer, so two starts never read the same
    // generation; for example, counter 4 becomes 5 for one start and 6 for the other.
    val generation = synchronized(this) { ringtoneGeneration += 1; ringtoneGeneration }
    ringtoneInstanceId = instanceId
    recordAudioDiagnostic(context, callId, "NATIVE_START_REQUESTED", "NATIVE", "native_fcm_incoming", mapOf("instanceId" to instanceId, "generation" to generation, "processId" to Process.myPid()))
    return runCatching {
        // The user's current ringtone is tried first, then the system default ringtone URI; a null
        // Ringtone from either is reported as "unavailable".
        val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val value = RingtoneManager.getRingtone(context, uri)
        if (value == null) {
          recordAudioDiagnostic(context, callId, "NATIVE_START_ERROR", "NATIVE", "native_fcm_incoming", mapOf("instanceId" to instanceId, "generation" to generation, "error" to "unavailable"))
          return@runCatching false
        }
        value.setAudioAttributes(
          AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
        )
        value.isLooping = true
        value.play()
        // The ringtone is stored only after play() returns without throwing, and replaces (stops)
        // an earlier call's. The result then reports isPlaying, which can be false.
        setRingtone(value)
        recordAudioDiagnostic(context, callId, "NATIVE_START_CONFIRMED", "NATIVE", "native_fcm_incoming", mapOf("instanceId" to instanceId, "generation" to generation, "isPlaying" to value.isPlaying, "processId" to Process.myPid()))
        value.isPlaying
      }
      .getOrElse {
        record(context, callId, "NATIVE_START_ERROR", "NATIVE", "native_fcm_incoming", it, mapOf("instanceId" to instanceId, "generation" to generation, "processId" to Process.myPid()))
        false
      }
  }
  /**
   * Returns true only after a vibration has actually been started. A skip, a device without a
   * vibrator, or an exception each return false after logging a distinct result.
   */
  fun startVibration(context: Context, callId: String, owner: String): Boolean {
    record(context, callId, "NATIVE_VIBRATION_START_REQUEST", owner)
    return runCatching {
        val audioManager = context.getSystemService(AudioManager::class.java)
        // Native vibration is only used while the device is in vibrate mode.
        if (audioManager.ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
          record(context, callId, "NATIVE_VIBRATION_START_RESULT", owner, "policy_skipped")
          return@runCatching false
        }
        // From Android 12 the default vibrator comes from VibratorManager; older versions use the
        // deprecated VIBRATOR_SERVICE.
        val localVibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) context.getSystemService(VibratorManager::class.java).defaultVibrator else @Suppress("DEPRECATION") (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        if (!localVibrator.hasVibrator()) {
          record(context, callId, "NATIVE_VIBRATION_START_RESULT", owner, "unavailable")
          return@runCatching false
        }
        // The waveform timings alternate off and on in milliseconds, starting with off: 0 off, 550
        // on, 350 off, 550 on, 1200 off. Repeat index 0 loops the whole pattern until cancel() is
        // called.
        val pattern = longArrayOf(0, 550, 350, 550, 1200)
        val effect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) VibrationEffect.createWaveform(pattern, 0) else null
        // Android 13 and later tag the vibration with ringtone VibrationAttributes, Android 8 to
        // 12 with audio attributes, and older versions use the raw-pattern API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && effect != null) {
          localVibrator.vibrate(effect, android.os.VibrationAttributes.Builder().setUsage(android.os.VibrationAttributes.USAGE_RINGTONE).build())
        } else if (effect != null) {
          @Suppress("DeprecatedCallableAddReplaceWith")
          localVibrator.vibrate(effect, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        } else {
          @Suppress("DeprecatedCallableAddReplaceWith", "DEPRECATION")
          localVibrator.vibrate(pattern, 0)
        }
        vibrator = localVibrator
        record(context, callId, "NATIVE_VIBRATION_START_RESULT", owner, "started")
        true
      }
      .getOrElse {
        record(context, callId, "NATIVE_VIBRATION_START_RESULT", owner, "exception", it)
        false
      }
  }
  /**
   * Stops the sound, the vibration and the notification, and marks the call as suppressed. It does
   * not clear activeCallId or record the id as terminal, so a later cleanup for the same call
   * still runs in full. Each stop step logs its own failure without stopping the steps after it.
   */
  fun silencePresentation(context: Context, callId: String, owner: String): Boolean {
    record(context, callId, "NATIVE_PRESENTATION_CLEANUP", owner, "requested", extras = mapOf("reason" to "silence"))
    record(context, callId, "ACCEPT_SILENCE_REQUESTED", owner, "requested")
    val stopInstanceId = ringtoneInstanceId
    val stopGeneration = ringtoneGeneration
    val wasPlaying = runCatching { ringtone?.isPlaying == true }.getOrDefault(false)
    recordAudioDiagnostic(context, callId, "NATIVE_STOP_REQUESTED", "NATIVE", owner, mapOf("instanceId" to stopInstanceId, "generation" to stopGeneration, "isPlayingBeforeStop" to wasPlaying))
    runCatching { ringtone?.stop(); ringtone = null; ringtoneInstanceId = null }
      .onSuccess { recordAudioDiagnostic(context, callId, "NATIVE_STOP_CONFIRMED", "NATIVE", owner, mapOf("instanceId" to stopInstanceId, "generation" to stopGeneration, "isPlayingBeforeStop" to wasPlaying, "isPlayingAfterStop" to false)) }
      .onFailure { record(context, callId, "NATIVE_STOP_ERROR", "NATIVE", error = it, extras = mapOf("instanceId" to stopInstanceId, "generation" to stopGeneration)) }
    runCatching { vibrator?.cancel(); vibrator = null }
      .onSuccess { record(context, callId, "NATIVE_VIBRATION_STOPPED", owner, "applied") }
      .onFailure { record(context, callId, "NATIVE_VIBRATION_STOPPED", owner, "failed", it) }
    runCatching { context.getSystemService(NotificationManager::class.java).cancel(callId.hashCode()) }
      .onSuccess { record(context, callId, "NOTIFICATION_CANCELLED", owner, "applied") }
      .onFailure { record(context, callId, "NOTIFICATION_CANCELLED", owner, "failed", it) }
    rememberSuppressed(context, callId)
    return true
  }
  /**
   * Builds the entry and logs it on the calling thread, then queues the file append. Callers never
   * see an I/O error: write failures and rejected submissions are only logged by exception class
   * name.
   */
  fun record(
    context: Context,
    callId: String?,
    event: String,
    owner: String,
    result: String? = null,
    error: Throwable? = null,
    extras: Map<String, Any?> = emptyMap(),
  ) {
    val item =
      JSONObject()
        .put("timestamp", System.currentTimeMillis())
        .put("monotonicTimestamp", System.nanoTime())
        .put("sequence", sequence.incrementAndGet())
        .put("processId", Process.myPid())
        .put("processStartId", processStartId)
        .put("callId", callId ?: JSONObject.NULL)
        .put("event", event)
        .put("lifecycleEvent", event)
        .put("eventSource", if (owner.contains("React", ignoreCase = true)) "JS" else "native")
        .put("processState", processState(context))
        .put("sourceOwner", owner)
        .put("result", result ?: JSONObject.NULL)
        .put("errorClass", error?.javaClass?.name ?: JSONObject.NULL)
        .put("errorMessage", error?.message ?: JSONObject.NULL)
    // Extras are written after the standard fields, so an extras key such as "timestamp" replaces
    // the standard value.
    extras.forEach { (key, value) -> item.put(key, value ?: JSONObject.NULL) }
    android.util.Log.i("IXVAREN_CALL_LIFECYCLE", item.toString())
    runCatching {
      writeExecutor.execute {
        synchronized(CallLifecycleJournal) {
          runCatching {
            // With no external files directory, the queued task exits without writing anything.
            val dir = context.getExternalFilesDir("diagnostics") ?: return@execute
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, FILE)
            // A missing or unparsable journal starts over as an empty array, so a corrupt file is
            // replaced rather than blocking later writes.
            val array = if (file.exists()) runCatching { JSONArray(file.readText()) }.getOrElse { JSONArray() } else JSONArray()
            array.put(item)
            // Each write rereads the whole file, appends one entry, trims from the front, and
            // rewrites it, so the 2001st entry pushes out the oldest.
            while (array.length() > JOURNAL_LIMIT) array.remove(0)
            FileOutputStream(file).use { output -> output.write(array.toString().toByteArray(Charsets.UTF_8)) }
            if (!callId.isNullOrBlank()) {
              val traceDirectory = File(dir, TRACE_DIR).apply { if (!exists()) mkdirs() }
              val traceFile = File(traceDirectory, "$callId.json")
              // The trace file is written only when its canonical parent is the trace directory
              // itself, so a callId containing path separators or ".." produces no trace file.
              if (traceFile.canonicalFile.parentFile == traceDirectory.canonicalFile) {
                val traceArray = if (traceFile.exists()) runCatching { JSONArray(traceFile.readText()) }.getOrElse { JSONArray() } else JSONArray()
                traceArray.put(item)
                while (traceArray.length() > JOURNAL_LIMIT) traceArray.remove(0)
                FileOutputStream(traceFile).use { output -> output.write(traceArray.toString().toByteArray(Charsets.UTF_8)) }
              }
            }
          }.onFailure { error -> android.util.Log.w("IXVAREN_CALL_LIFECYCLE", "journal_write_failed:${error.javaClass.name}") }
        }
      }
    }.onFailure { error -> android.util.Log.w("IXVAREN_CALL_LIFECYCLE", "journal_enqueue_failed:${error.javaClass.name}") }
  }
  /**
   * A null process list or no process matching the package name gives "unknown"; any importance
   * other than foreground, visible or service is reported as "background".
   */
  private fun processState(context: Context): String {
    val importance = context.getSystemService(ActivityManager::class.java).runningAppProcesses?.firstOrNull { it.processName == context.packageName }?.importance
    return when (importance) { ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "foreground"; ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "visible"; ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "service"; null -> "unknown"; else -> "background"
    }
  }
}
