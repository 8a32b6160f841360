/*
 * Supplies React Native with this app's native modules and declares no view managers. Each module
 * is constructed here once per React context it is given.
 */
package com.ixvaren.mobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the app's native modules. */
class CallLifecyclePackage : ReactPackage {
    /**
     * Adding a new native module means listing it here, otherwise JS cannot reach it.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            CallLifecycleModule(reactContext),
            IncomingCallRingtoneModule(reactContext),
            IncomingCallVibrationModule(reactContext),
            AppUpdateModule(reactContext),
            PushEnvironmentModule(reactContext),
            SecureScreenModule(reactContext),
            MediaSaveModule(reactContext),
        )

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
