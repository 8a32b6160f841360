/*
 * Sets up the app-wide React Native host and forwards application lifecycle events to the Expo
 * dispatcher. The host is built lazily on first access, which writes a journal record and adds
 * CallLifecyclePackage to the autolinked packages. onCreate sets the release level and loads React
 * Native before dispatching the creation event.
 */
package com.ixvaren.mobile

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * `by lazy` runs this block at most once, so the initialization record is written only on first
   * access.
   */
  override val reactHost: ReactHost by lazy {
    CallLifecycleJournal.record(
      this,
      CallLifecycleJournal.activeId(this),
      "REACT_HOST_INITIALIZATION",
      "MainApplication",
      "requested",
    )
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          add(CallLifecyclePackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // "stable".uppercase() is "STABLE", and the catch also falls back to STABLE, so both branches
    // give the same level.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // React Native is loaded before the Expo dispatcher is told the application exists.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
