/*
 * Registers a React Native module named IxvarenSecureScreen; the class declares nothing beyond
 * that name.
 */
package com.ixvaren.mobile

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class SecureScreenModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = "IxvarenSecureScreen"
}
