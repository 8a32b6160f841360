package com.ixvaren.mobile

import android.content.Context

/** The backend that push receipts and content lookups go to. */
object PushReceipts {
  /** The server base URL and publishable key, or null when either is not configured. */
  fun endpoint(context: Context): Pair<String, String>? {
    val base = context.getString(R.string.ixvaren_server_url).trim().trimEnd('/')
    val key = context.getString(R.string.ixvaren_publishable_key).trim()
    return if (base.isEmpty() || key.isEmpty()) null else base to key
  }
}
