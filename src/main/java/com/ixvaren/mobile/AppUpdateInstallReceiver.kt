package com.ixvaren.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives the PackageInstaller session status broadcast. If a final
 * user-confirmation step is required, the receiver starts the system intent
 * and waits for the following status (SUCCESS, ABORTED or FAILED) instead of
 * reporting success early.
 */
class AppUpdateInstallReceiver : BroadcastReceiver() {
  @Suppress("DEPRECATION")
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != "com.ixvaren.mobile.APP_UPDATE_INSTALL_STATUS") return

    // A missing status extra defaults to STATUS_FAILURE and falls into the FAILED branch.
    val status = intent.getIntExtra(
      PackageInstaller.EXTRA_STATUS,
      PackageInstaller.STATUS_FAILURE,
    )
    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

    when (status) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        // API 33 adds the typed getter. Older versions need the deprecated one, which is why the
        // deprecation warning is suppressed.
        val confirmIntent: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
          intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
        confirmIntent?.let {
          // A receiver's context is not an activity, so NEW_TASK is required to start one.
          it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(it)
        }
        // Emitted even when no confirmation intent was present.
        AppUpdateModule.instance?.emitStatus("PENDING_USER_ACTION", null)
      }
      PackageInstaller.STATUS_SUCCESS -> AppUpdateModule.instance?.emitStatus("SUCCESS", null)
      PackageInstaller.STATUS_FAILURE_ABORTED -> AppUpdateModule.instance?.emitStatus("ABORTED", message)
      else -> AppUpdateModule.instance?.emitStatus("FAILED", "$status:${message.orEmpty()}")
    }
  }
}
