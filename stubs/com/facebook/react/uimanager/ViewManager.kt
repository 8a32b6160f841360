// Stand-in for React Native's ViewManager type: the app registers none.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
