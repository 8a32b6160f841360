// Stand-in for React Native's bridge types that the app's modules use.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
