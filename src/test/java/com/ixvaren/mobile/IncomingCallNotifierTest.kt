/*
 * Posts an incoming call notification through the module and fires its intents as the system
 * would. The content and full-screen intents carry the call link. Accept starts MainActivity,
 * which consumes the action extra, emits ixvaren.acceptCommandAvailable, cancels the notification
 * and stores an accept command that lasts one minute. Decline emits ixvaren.rejectRequested with
 * the call id. Presenting refuses a call that is active or has ended, and an untitled call takes
 * the app name as its title.
 */
package com.ixvaren.mobile

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallNotifierTest {
  @Test
  fun notificationOpensAcceptsAndDeclinesTheCall() {
    val controller = Harness.start()
    val calls = Harness.module<CallLifecycleModule>()
    assertEquals(true, resolved { calls.showIncomingCallNotification("n1", "video", "Dana", "Video call", it) })
    val posted = Harness.notifications.single { it.id == "n1".hashCode() }.notification
    assertEquals(NotificationManager.IMPORTANCE_HIGH, Harness.app.getSystemService(NotificationManager::class.java).getNotificationChannel(posted.channelId).importance)
    assertEquals(listOf("Dana", "Video call"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { posted.extras.getCharSequence(it).toString() })
    assertEquals(Notification.CATEGORY_CALL, posted.category)
    for (intent in listOf(posted.contentIntent, posted.fullScreenIntent)) {
      assertEquals("ixvaren://chat/call/n1?type=video", shadowOf(intent).savedIntent.dataString)
    }
    assertEquals(listOf("Accept", "Decline"), posted.actions.map { it.title.toString() })

    posted.actions[0].actionIntent.send()
    val accept = shadowOf(Harness.app).nextStartedActivity
    // The started intent is delivered to the running activity as a new intent, and idling runs the
    // work it posts.
    controller.newIntent(accept)
    Harness.idle()
    assertFalse(controller.get().intent.hasExtra(MainActivity.EXTRA_NOTIFICATION_ACTION))
    assertTrue(Harness.events().contains("ixvaren.acceptCommandAvailable" to null))
    assertTrue(Harness.notifications.none { it.id == "n1".hashCode() })
    val command = AcceptCommandStore.claim(Harness.app)!!
    // expiresAt minus createdAt is 60000 ms, so the command can be claimed for one minute after
    // Accept.
    assertEquals(listOf("n1", "video", 60_000L), listOf(command.getString("callId"), command.getString("callType"), command.getLong("expiresAt") - command.getLong("createdAt")))

    // Decline is a broadcast, so the looper is idled before its event is read.
    posted.actions[1].actionIntent.send()
    Harness.idle()
    assertTrue(Harness.events().contains("ixvaren.rejectRequested" to "n1"))
  }

  @Test
  fun presentRefusesAnActiveOrEndedCallAndTitlesAnUntitledOneWithTheAppName() {
    Harness.start()
    val app = Harness.app
    assertTrue(IncomingCallNotifier.present(app, "n2", "voice", null, null, null, "test", false))
    assertEquals("Ixvaren", Harness.notifications.single().notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertFalse(IncomingCallNotifier.present(app, "n2", "voice", null, null, null, "test", false))
    assertTrue(CallLifecycleJournal.cleanup(app, "n2", "ended", "test"))
    assertTrue(Harness.notifications.isEmpty())
    // After cleanup the call is terminal, so presenting it again still posts nothing.
    assertFalse(IncomingCallNotifier.present(app, "n2", "voice", null, null, null, "test", false))
    assertTrue(Harness.notifications.isEmpty())
  }
}
