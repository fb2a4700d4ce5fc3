/*
 * Prints, instead of asserting, what each step does: loading a page, the finished-page event,
 * listing and opening apps through the bridge, the return from the app, goBack and openUpiUrl. The
 * page and link system properties override the defaults.
 */
package com.dranebex

import android.app.Activity
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.uimanager.ThemedReactContext
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Example run: plays React Native's part under Robolectric, the host's calls only, and prints what the app's classes do.
 * mvn -q test -Dtest=CaveExample [-Dpage=URL] [-Dlink=UPI_LINK]
 */
@RunWith(RobolectricTestRunner::class)
class CaveExample {
  @Test
  fun run() {
    val page = System.getProperty("page") ?: "https://cave.example/dashboard"
    val link = System.getProperty("link") ?: "upi://pay?pa=merchant@bank&pn=Merchant&am=100.00&cu=INR"
    installUpiApp("in.bank.pay", "Bank Pay")
    installUpiApp("in.wallet.upi", "Wallet UPI")

    ReactNativeFeatureFlagsForTests.setUp()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val reactContext = RecordingReactContext(activity).apply { onHostResume(activity) }
    val upiPackage = UpiIntentPackage()
    val module = upiPackage.createNativeModules(reactContext).single() as UpiIntentModule
    val manager = upiPackage.createViewManagers(reactContext).single() as CaveWebViewManager
    val view = manager.createView(1, ThemedReactContext(reactContext, activity), null, null, null)

    manager.setSource(view, JavaOnlyMap.of("uri", page))
    println("loaded: ${shadowOf(view).lastLoadedUrl}")
    view.webViewClient.onPageFinished(view, page)
    println("event: ${reactContext.events.last()}")

    val bridge = shadowOf(view).getJavascriptInterface("Android") as CaveJsBridge
    val apps = bridge.getAppList(link)
    println("getAppList: $apps")
    val first = JSONArray(apps).optJSONObject(0)?.getString("appPackage")
    val opened = bridge.openApp(first, link)
    println("openApp($first): $opened, started ${shadowOf(activity).nextStartedActivityForResult?.intent?.toUri(0)}")
    reactContext.onActivityResult(activity, 1000, Activity.RESULT_OK, null)
    println("on return: ${shadowOf(view).lastEvaluatedJavascript}")
    manager.receiveCommand(view, manager.commandsMap["goBack"].toString(), null)

    val promise = RecordingPromise()
    module.openUpiUrl(link, promise)
    println("openUpiUrl: ${promise.value ?: promise.code}, started ${shadowOf(activity).nextStartedActivity?.toUri(0)}")
  }
}
