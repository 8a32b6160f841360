package com.ixvaren.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Posts the incoming call notification: tapping it or its full-screen intent opens the call in
 * MainActivity, Accept opens it with the accept action, and Decline is broadcast to JS.
 */
object IncomingCallNotifier {
  private const val CHANNEL_ID = "ixvaren-incoming-call"

  /** Returns false without posting when the journal refuses the call (ended or already active). */
  fun present(
    context: Context,
    callId: String,
    callType: String,
    title: String?,
    body: String?,
    contentCode: String?,
    owner: String,
    nativeAudio: Boolean,
  ): Boolean {
    if (!CallLifecycleJournal.begin(context, callId, owner)) return false
    // Without resolved content the given title and body stay.
    val content = PushContent.fetch(context, contentCode)
    val manager = context.getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(NotificationChannel(
      CHANNEL_ID,
      context.getString(R.string.incoming_call_channel_name),
      NotificationManager.IMPORTANCE_HIGH,
    ))
    // The notification id is callId.hashCode(), which the journal's cleanup and silence cancel.
    val notificationId = callId.hashCode()
    val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    val open = Intent(context, MainActivity::class.java)
      .setData(Uri.parse("ixvaren://chat/call/$callId?type=$callType"))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val contentIntent = PendingIntent.getActivity(context, notificationId, open, flags)
    // The accept intent differs from the content intent only in its extras, hence its own code.
    val acceptIntent = PendingIntent.getActivity(
      context,
      notificationId + 1,
      Intent(open)
        .putExtra(MainActivity.EXTRA_NOTIFICATION_ACTION, "accept")
        .putExtra("callId", callId)
        .putExtra("callType", callType),
      flags,
    )
    val rejectIntent = PendingIntent.getBroadcast(
      context,
      notificationId,
      Intent(CallLifecycleModule.ACTION_REJECT_REQUESTED).setPackage(context.packageName).putExtra("callId", callId),
      flags,
    )
    val notification = Notification.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_ixvaren)
      .setContentTitle(content?.title ?: title ?: context.getString(R.string.app_name))
      .setContentText(content?.body ?: body)
      .setCategory(Notification.CATEGORY_CALL)
      .setContentIntent(contentIntent)
      .setFullScreenIntent(contentIntent, true)
      .addAction(Notification.Action.Builder(null, context.getString(R.string.incoming_call_accept), acceptIntent).build())
      .addAction(Notification.Action.Builder(null, context.getString(R.string.incoming_call_reject), rejectIntent).build())
      .build()
    manager.notify(notificationId, notification)
    if (nativeAudio) {
      CallLifecycleJournal.startRingtone(context, callId, owner)
      CallLifecycleJournal.startVibration(context, callId, owner)
    }
    CallLifecycleJournal.record(context, callId, "INCOMING_NOTIFICATION_POSTED", owner, "success", extras = mapOf("notificationId" to notificationId))
    return true
  }
}
