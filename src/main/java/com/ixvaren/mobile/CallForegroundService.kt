/*
 * Keeps a foreground service running for an ongoing call or meeting. An ACTION_START intent builds
 * an ongoing notification from its extras and promotes the service with the microphone and camera
 * foreground types whose permissions are granted. Any other intent, including ACTION_STOP or a
 * null intent, tears the service down. Tapping the notification brings MainActivity forward, and
 * its buttons send package-restricted ACTION_HANGUP and ACTION_STOP_SHARE broadcasts. shutDown,
 * onTaskRemoved and the companion stopAll all stop the service, stop the WebRTC
 * MediaProjectionService and cancel NOTIFICATION_ID, and each stop path journals its reason.
 */
package com.ixvaren.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service for an ongoing call or meeting. It requests the media
 * foreground types whose permissions are granted, shows a low-importance
 * ongoing notification with in-app actions and stops when told to or when
 * the task is removed.
 */
class CallForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // Notification channels only exist from Android O onward, so older versions skip channel
    // setup.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java)
    // Removes the ixvaren-active-call channel so only CHANNEL_ID is used. Deleting a channel that
    // does not exist has no effect.
    manager.deleteNotificationChannel("ixvaren-active-call")
    manager.createNotificationChannel(NotificationChannel(
      CHANNEL_ID,
      getString(R.string.ongoing_channel_name),
      NotificationManager.IMPORTANCE_LOW,
    ).apply { setShowBadge(false) })
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The journaled reason is the intent's action string, or "null_intent" when the system
    // redelivers without an intent.
    if (intent?.action != ACTION_START) {
      CallLifecycleJournal.record(this, null, "FOREGROUND_SERVICE_STOP", "CallForegroundService", intent?.action ?: "null_intent")
      shutDown()
      return START_NOT_STICKY
    }

    // Missing extras default to a voice call with the app name as title.
    val type = intent.getStringExtra(EXTRA_CALL_TYPE) ?: "voice"
    val kind = intent.getStringExtra(EXTRA_KIND) ?: "call"
    val title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() }
      ?: getString(R.string.app_name)
    // startedAt feeds setWhen together with the chronometer, so the timer counts from the call
    // start rather than from when the notification was posted.
    val startedAt = intent.getLongExtra(EXTRA_STARTED_AT, System.currentTimeMillis())
    // Sharing applies only to meetings. A call intent with sharing=true still gets call text and
    // no stop-share button.
    val sharing = kind == "meeting" && intent.getBooleanExtra(EXTRA_SHARING, false)

    // The distinct request codes 105, 106 and 107 keep the three PendingIntents separate.
    // FLAG_UPDATE_CURRENT refreshes an existing one on each ACTION_START.
    val contentIntent = PendingIntent.getActivity(
      this,
      105,
      Intent(this, MainActivity::class.java).addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
      ),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val hangupIntent = PendingIntent.getBroadcast(
      this,
      106,
      Intent(ACTION_HANGUP).setPackage(packageName),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val stopShareIntent = PendingIntent.getBroadcast(
      this,
      107,
      Intent(ACTION_STOP_SHARE).setPackage(packageName),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // The first matching branch wins. For example, kind "meeting" with type "video" and no sharing
    // gives meeting_in_progress, because the video text is reached only for calls.
    val contentRes = when {
      sharing -> R.string.screen_share_in_progress
      kind == "meeting" -> R.string.meeting_in_progress
      type == "video" -> R.string.call_in_progress_video
      else -> R.string.call_in_progress_voice
    }

    @Suppress("DEPRECATION")
    val builder = Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_ixvaren)
      .setContentTitle(title)
      .setContentText(getString(contentRes))
      .setSubText(getString(R.string.app_name))
      .setWhen(startedAt)
      .setShowWhen(true)
      .setUsesChronometer(true)
      .setContentIntent(contentIntent)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(Notification.CATEGORY_CALL)
    // The stop-share action is added first, so it appears before the hang-up or leave button.
    if (sharing) {
      builder.addAction(Notification.Action.Builder(null, getString(R.string.ongoing_stop_share), stopShareIntent).build())
    }
    // Meetings label this button "leave" and calls label it "hang up", but both send the same
    // ACTION_HANGUP broadcast.
    builder.addAction(Notification.Action.Builder(
        null,
        getString(if (kind == "meeting") R.string.ongoing_leave else R.string.ongoing_hangup),
        hangupIntent,
      ).build())
    val notification = builder.build()
    CallLifecycleJournal.record(this, null, "FOREGROUND_NOTIFICATION_BUILD", "CallForegroundService", null, null, mapOf("channelId" to CHANNEL_ID, "notificationId" to NOTIFICATION_ID, "kind" to kind, "sharing" to sharing, "configurationSource" to "SOURCE_CONFIG"))

    val started = try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        fun granted(permission: String) =
          checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        // For example, a video call with RECORD_AUDIO granted and CAMERA denied requests only the
        // microphone type. A voice call never requests the camera.
        val requestedTypes =
          (if (granted(Manifest.permission.RECORD_AUDIO)) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0) or
            (if (type == "video" && granted(Manifest.permission.CAMERA)) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0)
        // With no qualifying permission, startForeground is never called and the service stops
        // itself below.
        if (requestedTypes == 0) {
          CallLifecycleJournal.record(this, null, "FOREGROUND_SERVICE_STOP", "CallForegroundService", "no_media_permission")
          false
        } else {
          startForeground(NOTIFICATION_ID, notification, requestedTypes)
          true
        }
      } else {
        startForeground(NOTIFICATION_ID, notification)
        true
      }
    } catch (exception: RuntimeException) {
      // A RuntimeException thrown by startForeground is caught here, and its class name is
      // journaled as the reason.
      CallLifecycleJournal.record(this, null, "FOREGROUND_SERVICE_STOP", "CallForegroundService", "start_refused:${exception.javaClass.simpleName}")
      false
    }
    // A service that did not reach the foreground is stopped right away rather than left running.
    if (!started) stopSelf()
    // Not restarted automatically if the process is killed.
    return START_NOT_STICKY
  }

  /**
   * Removing the app's task from recents ends the ongoing-call service and any screen share.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    CallLifecycleJournal.record(this, null, "FOREGROUND_SERVICE_STOP", "CallForegroundService", "task_removed")
    shutDown()
    super.onTaskRemoved(rootIntent)
  }

  private fun shutDown() {
    // The notification is removed together with the foreground state, and then cancelled by ID as
    // well.
    stopForeground(STOP_FOREGROUND_REMOVE)
    getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    stopScreenShareService(this)
    stopSelf()
  }

  /**
   * Cancelling here also covers stops that skip shutDown, such as stopService called from stopAll.
   */
  override fun onDestroy() {
    getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    super.onDestroy()
  }

  companion object {
    const val ACTION_START = "com.ixvaren.mobile.action.START_CALL_SERVICE"
    const val ACTION_STOP = "com.ixvaren.mobile.action.STOP_CALL_SERVICE"
    const val ACTION_HANGUP = "com.ixvaren.mobile.action.HANGUP_ONGOING"
    const val ACTION_STOP_SHARE = "com.ixvaren.mobile.action.STOP_SCREEN_SHARE"
    const val EXTRA_CALL_TYPE = "call_type"
    const val EXTRA_KIND = "kind"
    const val EXTRA_STARTED_AT = "started_at"
    const val EXTRA_TITLE = "title"
    const val EXTRA_SHARING = "sharing"
    const val CHANNEL_ID = "ixvaren-ongoing-v2"
    const val NOTIFICATION_ID = 19019

    /**
     * runCatching swallows any exception from stopService, so the remaining shutdown steps still
     * run.
     */
    fun stopScreenShareService(context: Context) {
      runCatching {
        context.stopService(Intent().setClassName(
          context.packageName,
          "com.oney.WebRTCModule.MediaProjectionService",
        ))
      }
    }

    /** Stops the service and any screen share, and removes the ongoing notification. */
    fun stopAll(context: Context) {
      context.stopService(Intent(context, CallForegroundService::class.java))
      stopScreenShareService(context)
      context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }
  }
}
