// Stand-in for React Native's host classes: React Native can't run on the JVM, so this host only
// creates the native modules of the app's packages and reports the activity lifecycle to them.
// No JS bundle is loaded.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

/** The autolinked packages: none are linked here. */
class PackageList(application: Application) {
  val packages: MutableList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** There is no native library to load here. */
  fun loadReactNative(context: Context) {}
}

/**
 * Starts once: one context holding the modules of every package. On the host activity's destroy
 * every module is invalidated and the next start makes new ones.
 */
class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    reactContext.nativeModules.addAll(packages.flatMap { it.createNativeModules(reactContext) })
    currentReactContext = reactContext
  }

  fun onHostResume(activity: Activity) {
    currentReactContext?.currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    val reactContext = currentReactContext ?: return
    if (reactContext.currentActivity !== activity) return
    currentReactContext = null
    reactContext.nativeModules.forEach { it.invalidate() }
  }
}

/** Takes the host from the application, starts it and shows a plain root view. */
open class ReactActivityDelegate(private val activity: Activity, mainComponentName: String?) {
  private val reactHost: ReactHost get() = (activity.application as ReactApplication).reactHost

  open fun onCreate() {
    reactHost.start()
    activity.setContentView(View(activity))
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)
}
