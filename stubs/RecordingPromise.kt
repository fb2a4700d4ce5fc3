/*
 * Nothing reaches JavaScript: resolve keeps the value, and every reject keeps only its code, null
 * for overloads that take none.
 */
package com.dranebex

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/** Stand-in for the JavaScript promise that a native method settles: records the value resolved or the code rejected. */
class RecordingPromise : Promise {
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { this.value = value }
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) { this.code = code }
  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  @Deprecated("Deprecated in Promise") override fun reject(message: String) = reject(null, message, null, null)
}
