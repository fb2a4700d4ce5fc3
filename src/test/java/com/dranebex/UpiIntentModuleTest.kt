/*
 * Robolectric tests of UpiIntentModule.openUpiUrl, read through the RecordingPromise it settles
 * and the intents the activity's shadow records. Each module comes from UpiIntentPackage on a
 * context resumed with the activity.
 */
package com.dranebex

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpiIntentModuleTest {
  private val upi = "upi://pay?pa=merchant@bank&am=1.00"
  private lateinit var activity: Activity
  private lateinit var module: UpiIntentModule

  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    module = moduleOn(RecordingReactContext(activity).apply { onHostResume(activity) })
  }

  private fun moduleOn(reactContext: RecordingReactContext) =
    UpiIntentPackage().createNativeModules(reactContext).single() as UpiIntentModule

  /**
   * The promise is returned after the call, so the tests read the settled value or code right
   * away.
   */
  private fun open(url: String, on: UpiIntentModule = module) = RecordingPromise().also { on.openUpiUrl(url, it) }

  @Test
  fun upiLinkOpensItsApp() {
    installUpiApp("in.bank.pay", "Bank Pay")
    assertEquals("OPENED", open(upi).value)
    assertEquals(upi, shadowOf(activity).nextStartedActivity.dataString)
  }

  @Test
  fun withoutHandlerOpensTheStore() {
    // Store fallbacks resolve rather than reject: the details page for a named package, else a
    // search for upi.
    assertEquals("FALLBACK_STORE", open("intent://pay?pa=x#Intent;scheme=upi;package=in.other.pay;end").value)
    assertEquals("market://details?id=in.other.pay", shadowOf(activity).nextStartedActivity.dataString)
    assertEquals("FALLBACK_STORE", open(upi).value)
    assertEquals("market://search?q=upi", shadowOf(activity).nextStartedActivity.dataString)
  }

  @Test
  fun rejectsWhenNothingCanOpen() {
    // Makes Robolectric throw when no activity matches, so even the store fallback fails; a
    // context that was never resumed gives NO_ACTIVITY instead.
    shadowOf(activity.application).checkActivities(true)
    assertEquals("NO_UPI_APP", open(upi).code)
    assertEquals("NO_ACTIVITY", open(upi, moduleOn(RecordingReactContext(activity))).code)
    assertEquals("UPI_INTENT_ERROR", open("intent://pay#Intent;x.key=1;end").code)
  }
}
