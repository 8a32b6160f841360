/*
 * Keeps native ACCEPT commands as JSON strings in private SharedPreferences, one entry per call
 * under the key "command_<callId>". persist creates or reuses the entry and broadcasts
 * ACTION_COMMAND_AVAILABLE, claim hands one PENDING entry to the caller as CLAIMED or marks it
 * EXPIRED, and complete writes the caller's final state and result. All three hold the same lock,
 * so their read-modify-write steps never interleave with each other, and each step is logged
 * through CallLifecycleJournal.
 */
package com.ixvaren.mobile

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.UUID

/**
 * Durable store for native ACCEPT commands so JS can claim them later.
 * Writes use commit() and one key per call.
 */
object AcceptCommandStore {
  /**
   * This broadcast is limited to the app's own package and is sent on both the new and the
   * duplicate path, so a listener can call claim either way.
   */
  const val ACTION_COMMAND_AVAILABLE = "com.ixvaren.mobile.ACCEPT_COMMAND_AVAILABLE"
  private const val PREFS = "ixvaren_accept_commands"
  /**
   * This lock is shared by persist, claim and complete.
   */
  private val lock = Any()

  fun persist(context: Context, callId: String, callType: String): JSONObject = synchronized(lock) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Duplicate-tap protection: don't overwrite a still-live command.
    prefs.getString("command_${callId}", null)?.let {
      val existing = JSONObject(it)
      // FAILED, EXPIRED or any other state falls through, and the entry is replaced by a fresh
      // PENDING command with a new commandId under the same key.
      if (existing.optString("state") in setOf("PENDING", "CLAIMED", "DONE")) {
        CallLifecycleJournal.record(context, callId, "COMMAND_DEDUP_HIT", "native_action_receiver", null, null, mapOf("commandId" to existing.optString("commandId"), "source" to "notification"))
        context.sendBroadcast(Intent(ACTION_COMMAND_AVAILABLE).setPackage(context.packageName))
        return existing
      }
    }
    val createdAt = System.currentTimeMillis()
    // For example, a createdAt of 1_000_000 gives an expiresAt of 1_060_000, and claim treats the
    // entry as expired after that time.
    val command = JSONObject()
        .put("commandId", UUID.randomUUID().toString())
        .put("callId", callId)
        .put("action", "ACCEPT")
        .put("callType", callType)
        .put("createdAt", createdAt)
        .put("expiresAt", createdAt + 60_000)
        .put("state", "PENDING")
        .put("claimedAt", JSONObject.NULL)
        .put("completedAt", JSONObject.NULL)
        .put("resultCode", JSONObject.NULL)
    // The key depends only on callId, so a new command for the same call overwrites the earlier
    // record.
    prefs.edit().putString("command_${callId}", command.toString()).commit()
    CallLifecycleJournal.record(context, callId, "COMMAND_CREATED", "native_action_receiver", null, null, mapOf("commandId" to command.getString("commandId"), "source" to "notification"))
    CallLifecycleJournal.record(context, callId, "COMMAND_PERSISTED", "native_action_receiver", null, null, mapOf("commandId" to command.getString("commandId")))
    context.sendBroadcast(Intent(ACTION_COMMAND_AVAILABLE).setPackage(context.packageName))
    return command
  }

  fun claim(context: Context): JSONObject? = synchronized(lock) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Takes the first PENDING entry, unexpired ones before expired ones, so a stale entry never
    // hides a fresh accept. Each entry is parsed once; a missing value is read as {} and never
    // matches.
    val now = System.currentTimeMillis()
    // minByOrNull ranks by a Boolean, and false sorts before true. For example, if A is pending
    // with expiresAt in the past and B is pending with expiresAt in the future, A maps to true and
    // B maps to false, so B's key is chosen.
    val key = prefs.all.keys.filter { it.startsWith("command_") }
      .associateWith { JSONObject(prefs.getString(it, null) ?: "{}") }
      .filterValues { it.optString("state") == "PENDING" }
      .minByOrNull { (_, pending) -> now > pending.optLong("expiresAt") }?.key ?: return null
    // The entry is read again from preferences, and only this fresh copy is modified and saved.
    val raw = prefs.getString(key, null) ?: return null
    val command = JSONObject(raw)
    val callId = command.optString("callId")
    val commandId = command.optString("commandId")
    CallLifecycleJournal.record(context, callId, "COMMAND_CLAIM_REQUESTED", "ReactNative", null, null, mapOf("commandId" to commandId, "source" to "notification"))
    if (command.optString("state") != "PENDING") {
      CallLifecycleJournal.record(context, callId, "COMMAND_ALREADY_CLAIMED", "ReactNative", null, null, mapOf("commandId" to commandId, "state" to command.optString("state")))
      return null
    }
    // An expired entry is taken only when no unexpired one is pending. It is marked EXPIRED and
    // null is returned.
    if (System.currentTimeMillis() > command.optLong("expiresAt")) {
      command.put("state", "EXPIRED").put("completedAt", System.currentTimeMillis()).put("resultCode", "expired")
      prefs.edit().putString(key, command.toString()).commit()
      CallLifecycleJournal.record(context, callId, "COMMAND_EXPIRED", "ReactNative", null, null, mapOf("commandId" to commandId))
      return null
    }
    command.put("state", "CLAIMED").put("claimedAt", System.currentTimeMillis())
    // If commit reports failure, null is returned and no COMMAND_CLAIMED event is journaled.
    if (!prefs.edit().putString(key, command.toString()).commit()) return null
    CallLifecycleJournal.record(context, callId, "COMMAND_CLAIMED", "ReactNative", null, null, mapOf("commandId" to commandId, "source" to "notification"))
    return command
  }

  fun complete(context: Context, commandId: String, state: String, resultCode: String): JSONObject? = synchronized(lock) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // This picks the first key whose stored text contains commandId anywhere, and the exact-match
    // check on the parsed commandId follows.
    val key = prefs.all.keys.firstOrNull { (prefs.getString(it, null) ?: "").contains(commandId) } ?: return null
    val raw = prefs.getString(key, null) ?: return null
    val command = JSONObject(raw)
    if (command.optString("commandId") != commandId) return null
    // The state is stored exactly as given. Any state other than DONE is journaled as
    // COMMAND_FAILED, with resultCode passed as the reason.
    command.put("state", state).put("completedAt", System.currentTimeMillis()).put("resultCode", resultCode)
    prefs.edit().putString(key, command.toString()).commit()
    val event = if (state == "DONE") "COMMAND_DONE" else "COMMAND_FAILED"
    CallLifecycleJournal.record(context, command.optString("callId"), event, "ReactNative", resultCode, null, mapOf("commandId" to commandId))
    return command
  }
}
