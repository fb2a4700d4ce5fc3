package com.dranebex

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Stand-in for React Native's native Arguments.createMap(): a Robolectric shadow that hands out a JavaOnlyMap,
 * and skips the class's static set-up, which loads native classes. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun __staticInitializer__() {}

    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}
