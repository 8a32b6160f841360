/*
 * Drives the accept command store both directly and through the call lifecycle module's promise
 * methods, as JS would. A persisted command is handed out once, in the CLAIMED state, and
 * completing it stores the given state; completing an unknown id resolves null. A command past its
 * expiry is passed over for a fresh one and marked EXPIRED, and a later accept for the same call
 * gets a new id.
 */
package com.ixvaren.mobile

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AcceptCommandStoreTest {
  private val calls get() = Harness.module<CallLifecycleModule>()

  private fun claim() = resolved { calls.claimPendingAcceptCommand(it) } as String?

  @Test
  fun aCommandIsClaimedOnceAndCompletedWithTheGivenState() {
    Harness.start()
    val stored = AcceptCommandStore.persist(Harness.app, "a1", "voice")
    val claimed = JSONObject(claim()!!)
    assertEquals(listOf(stored.getString("commandId"), "CLAIMED"), listOf(claimed.getString("commandId"), claimed.getString("state")))
    assertNull(claim())
    val done = JSONObject(resolved { calls.completePendingAcceptCommand(stored.getString("commandId"), "FAILED", null, it) } as String)
    // A null result code comes back as an empty string, not as a missing key.
    assertEquals(listOf("FAILED", ""), listOf(done.getString("state"), done.getString("resultCode")))
    assertNull(resolved { calls.completePendingAcceptCommand("unknown", "DONE", "ok", it) })
  }

  @Test
  fun anExpiredCommandYieldsToAFreshOneThenTurnsExpiredGivesNullAndIsReplacedByTheNextAccept() {
    Harness.start()
    val stored = AcceptCommandStore.persist(Harness.app, "a2", "video")
    val prefs = Harness.app.getSharedPreferences("ixvaren_accept_commands", Context.MODE_PRIVATE)
    // Rewriting the stored command with expiresAt 1 makes it long expired; its key is command_
    // followed by the call id, and commit writes it synchronously, before the next store call.
    prefs.edit().putString("command_a2", stored.put("expiresAt", 1L).toString()).commit()
    val fresh = AcceptCommandStore.persist(Harness.app, "a3", "voice")
    assertEquals(fresh.getString("commandId"), JSONObject(claim()!!).getString("commandId"))
    assertNull(claim())
    assertEquals("EXPIRED", JSONObject(prefs.getString("command_a2", null)!!).getString("state"))
    val next = AcceptCommandStore.persist(Harness.app, "a2", "video")
    assertNotEquals(stored.getString("commandId"), next.getString("commandId"))
    assertEquals("PENDING", next.getString("state"))
  }
}
