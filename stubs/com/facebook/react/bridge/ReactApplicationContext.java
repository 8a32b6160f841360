// Stand-in for React Native's ReactApplicationContext. The event emitter that getJSModule returns
// stands for the JS listeners: it logs each event and keeps it, in order, for a caller to read.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  public record Event(String name, Object payload) {}

  private final List<NativeModule> nativeModules = new ArrayList<>();
  private final List<Event> emittedEvents = new CopyOnWriteArrayList<>();
  private final RCTDeviceEventEmitter emitter = (name, payload) -> {
    Log.i("ReactNativeJS", "event " + name + " " + payload);
    emittedEvents.add(new Event(name, payload));
  };
  private Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public <T> T getJSModule(Class<T> type) {
    return type.cast(emitter);
  }

  public List<NativeModule> getNativeModules() {
    return nativeModules;
  }

  public <T extends NativeModule> T getNativeModule(Class<T> type) {
    for (NativeModule module : nativeModules) {
      if (type.isInstance(module)) return type.cast(module);
    }
    return null;
  }

  public List<Event> getEmittedEvents() {
    return emittedEvents;
  }
}
