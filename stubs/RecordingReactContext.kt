package com.dranebex

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * Stand-in for React Native's JavaScript side: a React context whose RCTEventEmitter
 * records each event that native code sends to JavaScript, as "name {data}".
 */
class RecordingReactContext(base: Context) : BridgeReactContext(base) {
  val events = mutableListOf<String>()

  private val emitter = object : RCTEventEmitter {
    override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) {
      events.add("$eventName ${params?.toHashMap()}")
    }

    override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
  }

  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)
}
