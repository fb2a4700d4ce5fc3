/*
 * Registers the native pieces with React Native: a new UpiIntentModule and a new
 * CaveWebViewManager, each built with the given application context; the manager's constructor
 * registers it for activity results.
 */
package com.dranebex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class UpiIntentPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return mutableListOf(UpiIntentModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return mutableListOf(CaveWebViewManager(reactContext))
  }
}
