/*
 * Robolectric tests that drive the WebView made by CaveWebViewManager, and the CaveJsBridge on it,
 * as React Native's host would. setUp resumes an activity, makes it the current activity of a
 * RecordingReactContext and creates a fresh view, so no state carries between tests. Launched apps
 * are read from the activity's shadow, page loads, history and evaluated script from the view's
 * shadow, and events from the context's list. installUpiApp supplies the upi handler a test needs.
 */
package com.dranebex

import android.app.Activity
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CaveWebViewTest {
  /**
   * The link test expects https links to this host to stay in the view, and http links or other
   * hosts not to.
   */
  private val page = "https://cave.example/dashboard"
  private val upi = "upi://pay?pa=merchant@bank&am=1.00"
  private lateinit var activity: Activity
  private lateinit var reactContext: RecordingReactContext
  private lateinit var manager: CaveWebViewManager
  private lateinit var view: WebView

  @Before
  fun setUp() {
    ReactNativeFeatureFlagsForTests.setUp()
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Makes the activity the context's current one; the module test expects a NO_ACTIVITY
    // rejection without it.
    reactContext = RecordingReactContext(activity).apply { onHostResume(activity) }
    manager = UpiIntentPackage().createViewManagers(reactContext).single() as CaveWebViewManager
    view = manager.createView(7, ThemedReactContext(reactContext, activity), null, null, null)
  }

  /**
   * Pops the next launched intent, or null when there is none; each call consumes one, in launch
   * order.
   */
  private fun started() = shadowOf(activity).nextStartedActivity

  /**
   * Only the URL varies between requests; each one is a main-frame GET with a user gesture.
   */
  private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  @Test
  fun viewCarriesBridgeAndLoadsSourceOnlyWhenItChanges() {
    assertTrue(view.settings.javaScriptEnabled)
    assertTrue(shadowOf(view).getJavascriptInterface("Android") is CaveJsBridge)
    manager.setSource(view, JavaOnlyMap.of("uri", page))
    assertEquals(page, shadowOf(view).lastLoadedUrl)
    // setSource loads only when the uri differs from the last one given to that view. Resending
    // page after the view moved to /other loads nothing, while the new view below loads $page/2
    // although the first view already had it.
    view.loadUrl("https://cave.example/other")
    manager.setSource(view, JavaOnlyMap.of("uri", page))
    assertEquals("https://cave.example/other", shadowOf(view).lastLoadedUrl)
    manager.setSource(view, JavaOnlyMap.of("uri", "$page/2"))
    assertEquals("$page/2", shadowOf(view).lastLoadedUrl)
    val remounted = manager.createView(8, ThemedReactContext(reactContext, activity), null, null, null)
    manager.setSource(remounted, JavaOnlyMap.of("uri", "$page/2"))
    assertEquals("$page/2", shadowOf(remounted).lastLoadedUrl)
  }

  @Test
  fun caveLinksStayAndOtherLinksOpenTheirAppOrTheStore() {
    installUpiApp("in.bank.pay", "Bank Pay")
    manager.setSource(view, JavaOnlyMap.of("uri", page))
    val client = view.webViewClient
    assertFalse(client.shouldOverrideUrlLoading(view, request("https://cave.example/pay?id=1")))
    assertNull(started())
    assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/")))
    assertTrue(client.shouldOverrideUrlLoading(view, request("http://cave.example/pay")))
    // Drains what the two overridden links may have started, so the next started() reads the upi
    // launch.
    started(); started()
    assertTrue(client.shouldOverrideUrlLoading(view, request(upi)))
    assertEquals(upi, started().dataString)
    // A package that is not installed is expected to open its store page; a link no app handles,
    // such as tel:, opens a store search for upi.
    client.shouldOverrideUrlLoading(view, request("intent://pay?pa=x#Intent;scheme=upi;package=in.other.pay;end"))
    assertEquals("market://details?id=in.other.pay", started().dataString)
    client.shouldOverrideUrlLoading(view, request("tel:123"))
    assertEquals("market://search?q=upi", started().dataString)
  }

  @Test
  fun popupWindowLinksLoadInTheViewOrGoToTheirApp() {
    installUpiApp("in.bank.pay", "Bank Pay")
    manager.setSource(view, JavaOnlyMap.of("uri", page))
    val transport = view.WebViewTransport()
    // The Message carries the transport, into which the chrome client is expected to put the popup
    // view.
    assertTrue(view.webChromeClient!!.onCreateWindow(view, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
    val popup = transport.webView!!
    assertTrue(popup.webViewClient.shouldOverrideUrlLoading(popup, request(upi)))
    assertEquals(upi, started().dataString)
    // The popup's same-site link is loaded in the main view, not in the popup.
    assertTrue(popup.webViewClient.shouldOverrideUrlLoading(popup, request("$page/help")))
    assertEquals("$page/help", shadowOf(view).lastLoadedUrl)
  }

  @Test
  fun sslErrorCancels() {
    var cancelled = false
    val handler = object : SslErrorHandler() { override fun cancel() { cancelled = true } }
    view.webViewClient.onReceivedSslError(view, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?))
    assertTrue(cancelled)
  }

  @Test
  fun finishedPageSendsNavigationStateAndInjectsDrawerFix() {
    manager.setSource(view, JavaOnlyMap.of("uri", page))
    // Two history entries, ending on page, give canGoBack=true in the event sent when the page
    // finishes.
    shadowOf(view).pushEntryToHistory("$page/0")
    shadowOf(view).pushEntryToHistory(page)
    view.webViewClient.onPageFinished(view, page)
    assertEquals(listOf("onNavigationStateChange {canGoBack=true, url=$page}"), reactContext.events)
    assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("document.head.appendChild(style)"))
  }

  @Test
  fun goBackCommandGoesBackWhenItCan() {
    // Commands go by the id from commandsMap, as a string; with empty history goBack is not called
    // on the view.
    val goBack = manager.commandsMap["goBack"].toString()
    manager.receiveCommand(view, goBack, null)
    assertEquals(0, shadowOf(view).goBackInvocations)
    shadowOf(view).pushEntryToHistory("$page/0")
    shadowOf(view).pushEntryToHistory(page)
    manager.receiveCommand(view, goBack, null)
    assertEquals("$page/0", view.url)
  }

  @Test
  fun bridgeListsAndOpensUpiApps() {
    installUpiApp("in.bank.pay", "Bank Pay")
    val bridge = shadowOf(view).getJavascriptInterface("Android") as CaveJsBridge
    // A JSON array of the installed apps that handle the link; none handle tel: here.
    assertEquals("""[{"appName":"Bank Pay","appPackage":"in.bank.pay"}]""", bridge.getAppList(upi))
    assertEquals("[]", bridge.getAppList("tel:123"))
    assertFalse(bridge.openApp("in.other.pay", upi))
    assertNull(shadowOf(activity).nextStartedActivityForResult)
    assertTrue(bridge.openApp("in.bank.pay", upi))
    val result = shadowOf(activity).nextStartedActivityForResult
    // Code 1000 is the one the last test expects onActivityResult to answer.
    assertEquals(1000, result.requestCode)
    assertEquals("in.bank.pay", result.intent.component!!.packageName)
    assertEquals(upi, result.intent.dataString)
  }

  @Test
  fun upiAppResultShowsVerifyUi() {
    // Only request code 1000 is expected to make the view evaluate the showVerifyUI call.
    reactContext.onActivityResult(activity, 999, Activity.RESULT_OK, null)
    assertNull(shadowOf(view).lastEvaluatedJavascript)
    reactContext.onActivityResult(activity, 1000, Activity.RESULT_OK, null)
    assertEquals("window.showVerifyUI && window.showVerifyUI()", shadowOf(view).lastEvaluatedJavascript)
  }
}
