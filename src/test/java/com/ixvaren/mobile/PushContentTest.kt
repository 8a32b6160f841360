package com.ixvaren.mobile

import android.app.Notification
import java.net.URL
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import server.NotificationContentServer

@RunWith(RobolectricTestRunner::class)
class PushContentTest {
  private val known = "a1b2c3d4e5f60718293a4b5c6d7e8f90"

  /** Runs the stand-in backend where the app's settings point. */
  private fun withServer(block: () -> Unit) {
    val (base, key) = PushReceipts.endpoint(Harness.app)!!
    val server = NotificationContentServer(URL(base).port, key, Path.of("stubs/server/notification-content.tsv"))
    server.start()
    try { block() } finally { server.stop() }
  }

  @Test
  fun anIncomingCallShowsTheContentThatItsCodeResolvesTo() {
    Harness.start()
    withServer { IncomingCallNotifier.present(Harness.app, "p1", "video", "Incoming call", "Tap to answer", known, "push", false) }
    val extras = Harness.notifications.single().notification.extras
    assertEquals(listOf("Dana is calling", "Video call about the quarterly plan"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { extras.getCharSequence(it).toString() })
  }

  @Test
  fun fetchGivesNullForAnUnknownCodeAndAMalformedOneWithoutARequest() {
    withServer {
      assertNull(PushContent.fetch(Harness.app, "ffffffffffffffffffffffffffffffff"))
      assertEquals(1, ShadowLog.getLogsForTag("IXVAREN_PUSH_CONTENT").size)
      assertNull(PushContent.fetch(Harness.app, known.uppercase()))
      assertEquals(1, ShadowLog.getLogsForTag("IXVAREN_PUSH_CONTENT").size)
    }
  }

  @Test
  fun parseCapsAndDropsBlankFieldsAndApplyToCopies() {
    val body = "b".repeat(600)
    assertEquals(PushContent.Content(null, body.take(500)), PushContent.parse("""{"title":"  ","body":"$body"}"""))
    assertEquals(200, PushContent.parse("""{"title":"${"t".repeat(300)}"}""")!!.title!!.length)
    assertNull(PushContent.parse("""{"title":null,"body":" "}"""))
    assertNull(PushContent.parse("not json"))
    val data = hashMapOf("title" to "Call", "body" to "Tap", "callId" to "c1")
    val merged = PushContent.applyTo(data, PushContent.Content("Dana", null))
    assertEquals(mapOf("title" to "Dana", "body" to "Tap", "callId" to "c1"), merged)
    assertEquals("Call", data["title"])
    assertTrue(PushContent.applyTo(data, null) === data)
  }
}
