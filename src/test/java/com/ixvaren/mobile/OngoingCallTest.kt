/*
 * Starts the ongoing call foreground service from the intent the module issues, with chosen media
 * permissions granted, and inspects its foreground notification. Title, text and actions follow
 * the kind, the media type and screen sharing, and the app name stands in for a blank or null
 * title. Only granted media types are requested, and a call without any media permission stops
 * itself. The notification actions report to JS, while the stop action, task removal and stopCall
 * leave the service not running.
 */
package com.ixvaren.mobile

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OngoingCallTest {
  private val calls get() = Harness.module<CallLifecycleModule>()

  private fun running() = resolved { calls.isOngoingServiceRunning(it) }

  /** Runs the service from the intent that the module started, as Android would. */
  private fun serviceStartedBy(start: () -> Unit, vararg granted: String): CallForegroundService {
    // Grants add up within a test, so later starts in the same test keep the earlier grants.
    shadowOf(Harness.app).grantPermissions(*granted)
    start()
    val intent = shadowOf(Harness.app).nextStartedService
    // Calling create and then startCommand with start id 1 runs the service the way a system start
    // would.
    return Robolectric.buildService(CallForegroundService::class.java, intent).create().startCommand(0, 1).get()
  }

  private fun texts(service: CallForegroundService): List<String> {
    val notification = shadowOf(service).lastForegroundNotification
    return listOf(notification.extras.getString(Notification.EXTRA_TITLE), notification.extras.getString(Notification.EXTRA_TEXT)) +
      notification.actions.map { it.title.toString() }
  }

  @Test
  fun aSharingMeetingRunsInTheForegroundAndItsActionsReachJs() {
    Harness.start()
    // A video meeting with screen sharing, with microphone and camera granted.
    val service = serviceStartedBy({ calls.startOngoing("meeting", "video", "Design review", 0.0, true) }, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals(listOf(19019, "ixvaren-ongoing-v2"), listOf(shadowOf(service).lastForegroundNotificationId, notification.channelId))
    assertEquals(listOf("Design review", "Sharing your screen", "Stop sharing", "Leave"), texts(service))
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service.foregroundServiceType)
    assertEquals(true, running())
    // Each action is a broadcast; idling delivers them, giving one JS event per action, in order.
    notification.actions.forEach { it.actionIntent.send() }
    Harness.idle()
    assertEquals(listOf("ixvaren.stopShareRequested" to null, "ixvaren.ongoingHangup" to null), Harness.events())
    // After task removal the module reports the service as not running.
    service.onTaskRemoved(null)
    assertEquals(false, running())
  }

  @Test
  fun theNotificationFollowsKindAndTypeAndOnlyGrantedTypesAreRequested() {
    Harness.start()
    val voice = serviceStartedBy({ calls.startCall("voice") }, Manifest.permission.RECORD_AUDIO)
    assertEquals(listOf("Ixvaren", "Voice call in progress", "Hang up"), texts(voice))
    // Only the earlier microphone grant holds, so this video call requests the microphone type
    // alone; the blank title falls back to the app name.
    val video = serviceStartedBy({ calls.startOngoing("call", "video", " ", 0.0, true) })
    assertEquals(listOf("Ixvaren", "Video call in progress", "Hang up"), texts(video))
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, video.foregroundServiceType)
    val meeting = serviceStartedBy({ calls.startOngoing("meeting", "voice", null, 0.0, false) })
    assertEquals(listOf("Ixvaren", "Meeting in progress", "Leave"), texts(meeting))
    // Delivering the stop action to the running service ends it.
    meeting.onStartCommand(Intent(CallForegroundService.ACTION_STOP), 0, 2)
    assertEquals(false, running())
  }

  @Test
  fun withoutMediaPermissionTheServiceStops() {
    Harness.start()
    val service = serviceStartedBy({ calls.startCall("video") })
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertEquals(false, running())
  }

  @Test
  fun stopCallStopsTheServiceTheScreenShareAndTheLockScreenPresentation() {
    val activity = Harness.start(Harness.link("ixvaren://chat/call/s1?type=voice")).get()
    serviceStartedBy({ calls.startCall("voice") }, Manifest.permission.RECORD_AUDIO)
    calls.stopCall()
    Harness.idle()
    // stopCall stops the call service first and then the WebRTC screen share service.
    val stopped = listOf(shadowOf(Harness.app).nextStoppedService, shadowOf(Harness.app).nextStoppedService)
    assertEquals(listOf(CallForegroundService::class.java.name, "com.oney.WebRTCModule.MediaProjectionService"), stopped.map { it.component!!.className })
    assertEquals(false, running())
    assertFalse(shadowOf(activity).showWhenLocked)
    // Stopping screen share on its own stops only the media projection service.
    calls.stopScreenShareService()
    assertEquals("com.oney.WebRTCModule.MediaProjectionService", shadowOf(Harness.app).nextStoppedService.component!!.className)
  }
}
