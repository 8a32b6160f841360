package com.ixvaren.mobile

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONObject

/** Reports the PackageInstaller status that AppUpdateInstallReceiver receives to JS. */
class AppUpdateModule(
  private val context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {
  init {
    instance = this
  }

  override fun getName(): String = "IxvarenAppUpdate"

  override fun invalidate() {
    if (instance === this) instance = null
    super.invalidate()
  }

  fun emitStatus(status: String, message: String?) {
    val payload = JSONObject().put("status", status).put("message", message ?: JSONObject.NULL)
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("ixvaren.appUpdateStatus", payload.toString())
  }

  companion object {
    /** The live module, which the receiver reaches; null while React Native is not running. */
    @Volatile
    var instance: AppUpdateModule? = null
      private set
  }
}
