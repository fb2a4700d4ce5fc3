/*
 * Provides the CaveWebView native view: a WebView that loads the source prop's URI, exposes
 * CaveJsBridge to page script as Android, and keeps browsing on that URI's origin. Every
 * navigation, including a popup's, passes through handleUrlOrLoad. Same-origin http(s) pages load
 * in place, and everything else becomes an Android intent, with a store fallback when nothing
 * resolves. When a UPI app started by the bridge returns, onActivityResult asks the page to show
 * its verify step. Each finished page load emits onNavigationStateChange and injects a stylesheet.
 */
package com.dranebex

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * React Native view manager that provides a WebView configured for the CAVE web app.
 */
class CaveWebViewManager(
    private val reactContext: ReactApplicationContext
) : SimpleViewManager<WebView>(), ActivityEventListener {

    companion object {
        private const val TAG = "CaveWebView"
        /**
         * Shared by the bridge's startActivityForResult and onActivityResult; results with other
         * codes are ignored.
         */
        private const val UPI_REQUEST_CODE = 1000
        private const val COMMAND_GO_BACK = 1
    }

    /**
     * Holds the newest WebView; a later createViewInstance replaces it, so activity results reach
     * only that one.
     */
    private var webView: WebView? = null
    /**
     * Last URI loaded from the source prop. It is the reload guard in setSource and the origin
     * isCavePage compares with; while it is null, no link counts as a CAVE page.
     */
    private var lastUrl: String? = null

    /**
     * Registered once per manager, before any UPI app can be launched.
     */
    init {
        reactContext.addActivityEventListener(this)
    }

    override fun getName() = "CaveWebView"

    @SuppressLint("SetJavaScriptEnabled")
    override fun createViewInstance(reactContext: ThemedReactContext): WebView {
        val webView = WebView(reactContext)
        this.webView = webView
        // Cleared so the new view's first source prop always loads, even if it matches the
        // previous URI.
        lastUrl = null

        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.setBackgroundColor(Color.WHITE)

        // UPI bridge exposed to page JavaScript as "Android"
        webView.addJavascriptInterface(
            CaveJsBridge(reactContext) { intent ->
                val activity = reactContext.currentActivity
                // With no current activity the intent is dropped, though openApp has already
                // returned true.
                if (activity != null) {
                    activity.startActivityForResult(intent, UPI_REQUEST_CODE)
                }
            },
            "Android"
        )

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = false
            loadWithOverviewMode = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            // Together these route window.open and new-window links to onCreateWindow below, and
            // let scripts open windows without a user gesture.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                Log.d(
                    TAG,
                    "console: ${message.message()} (${message.sourceId()}:${message.lineNumber()})"
                )
                return true
            }

            // Hands the page a WebView for the new window whose client never loads anything
            // itself. Each URL it is asked to load goes through handleUrlOrLoad for the opener
            // view and, if not sent out, loads in the opener.
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                val popup = WebView(view.context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    settings.setSupportMultipleWindows(true)
                    setBackgroundColor(Color.WHITE)
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            popupView: WebView,
                            request: WebResourceRequest
                        ): Boolean {
                            request.url.toString().let { if (!handleUrlOrLoad(view, it)) view.loadUrl(it) }
                            return true
                        }

                        @Deprecated("Deprecated in Java")
                        override fun shouldOverrideUrlLoading(
                            popupView: WebView,
                            url: String
                        ): Boolean {
                            if (!handleUrlOrLoad(view, url)) view.loadUrl(url)
                            return true
                        }
                    }
                }
                // Passing the new WebView back through the transport message completes the window
                // request.
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = popup
                resultMsg.sendToTarget()
                return true
            }
        }

        // Returning true cancels the load once the URL has been sent out as an intent; false lets
        // the WebView load it.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean = handleUrlOrLoad(view, request.url.toString())

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                handleUrlOrLoad(view, url)

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                emitNavigationState(view, view.canGoBack())
                // Runs after every load, so each new document gets its own style element.
                injectDrawerBackdropFilterFix(view)
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                handler.cancel()
            }
        }

        return webView
    }

    /**
     * Appends a style element that uses !important to give the listed dashboard drawer and list
     * classes a solid white background, dark text and full visibility. It also caps the bottom
     * list at the viewport height minus 150px with its own scrolling, and raises the active
     * drawer's z-index.
     */
    private fun injectDrawerBackdropFilterFix(view: WebView) {
        view.evaluateJavascript(
            """
            (function() {
              var style = document.createElement('style');
              style.textContent =
                '.dashboard__left, .dashboard-left-content, .dashboard__left__main, .dashboard__bottom, .dashboard__bottom__list, .dashboard-list {' +
                  'background-color: #ffffff !important;' +
                  'opacity: 1 !important;' +
                  'visibility: visible !important;' +
                '}' +
                '.dashboard__bottom {' +
                  'height: calc(100vh - 150px) !important;' +
                  'overflow-y: auto !important;' +
                '}' +
                '.dashboard__bottom__list__item, .dashboard-list li, .dashboard__bottom__list__item a, .dashboard-list li a {' +
                  'color: #1a1a1a !important;' +
                  'opacity: 1 !important;' +
                  'visibility: visible !important;' +
                '}' +
                '.dashboard__left.active, .dashboard-left-content.active {' +
                  'z-index: 991 !important;' +
                  'opacity: 1 !important;' +
                  'visibility: visible !important;' +
                '}';
              document.head.appendChild(style);
            })();
            """.trimIndent(),
            null
        )
    }

    /** Sends app deep links and pages of other sites out of the view; the CAVE app's own pages load in it. */
    private fun handleUrlOrLoad(view: WebView, url: String): Boolean {
        Log.d(TAG, "url seen: $url")
        // False only for http(s) URLs on the source origin; other sites and schemes such as upi:
        // or intent: return true whether or not an app opened.
        return when {
            (url.startsWith("http://") || url.startsWith("https://")) && isCavePage(url) -> false // allow WebView to load the CAVE app's pages
            else -> {
                openExternalIntent(view.context, url)
                true
            }
        }
    }

    /** True when [url] has the scheme, host and port of the `source` page, so the page may use the bridge. */
    private fun isCavePage(url: String): Boolean {
        val page = Uri.parse(url)
        // No source yet means no origin, so every link is sent out.
        val cave = Uri.parse(lastUrl ?: return false)
        // Uri.getPort is -1 without an explicit port, so for an https source on host H, https
        // pages on h or H match while http pages or H:8443 do not.
        return page.scheme == cave.scheme && page.host.equals(cave.host, ignoreCase = true) && page.port == cave.port
    }

    private fun openExternalIntent(context: Context, url: String) {
        try {
            val intent = if (url.startsWith("intent://")) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }

            // With the browsable category and no component or selector, only activities that
            // accept browser links can resolve it, never an explicit class named in the URL.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.setComponent(null)
            intent.selector = null
            // The view's context need not be an activity, and starting from a non-activity context
            // needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // The store fallback runs only when nothing resolves; a failed start here is just
            // logged by the outer catch.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                return
            }

            // A package named by the intent opens its store page; failures to open the store are
            // ignored.
            intent.getPackage()?.let { pkg ->
                val marketIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$pkg")
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                try {
                    context.startActivity(marketIntent)
                } catch (_: ActivityNotFoundException) {
                }
            } ?: run {
                // No package info, search the store for UPI apps
                val fallback = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=upi")
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                try {
                    context.startActivity(fallback)
                } catch (_: ActivityNotFoundException) {
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "openExternalIntent failed: ${e.message}")
        }
    }

    /**
     * Loads only when uri differs from the last one, so re-renders with the same source do not
     * reload; a null map or a missing uri is ignored.
     */
    @ReactProp(name = "source")
    fun setSource(view: WebView, source: ReadableMap?) {
        if (source == null) return
        val uri = source.getString("uri") ?: return
        if (uri != lastUrl) {
            lastUrl = uri
            view.loadUrl(uri)
        }
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
        MapBuilder.of(
            "onNavigationStateChange",
            MapBuilder.of("registrationName", "onNavigationStateChange")
        )

    override fun getCommandsMap(): Map<String, Int> =
        MapBuilder.of(
            "goBack", COMMAND_GO_BACK
        )

    override fun receiveCommand(root: WebView, commandId: String, args: ReadableArray?) {
        // commandId is the number from getCommandsMap as a string, so "1" goes back when history
        // allows; other ids do nothing.
        when (commandId.toIntOrNull()) {
            COMMAND_GO_BACK -> {
                if (root.canGoBack()) {
                    root.goBack()
                }
            }
        }
    }

    /**
     * Result code and data are not read: any return from the launched app, success or cancel,
     * calls window.showVerifyUI on the newest WebView if the page defines it.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == UPI_REQUEST_CODE) {
            webView?.evaluateJavascript(
                "window.showVerifyUI && window.showVerifyUI()",
                null
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        // No-op
    }

    private fun emitNavigationState(view: WebView, canGoBack: Boolean) {
        // If the view's context is not a ThemedReactContext, no event is sent; a missing url is
        // sent as an empty string.
        val reactContext = view.context as? ThemedReactContext ?: return
        val eventData = Arguments.createMap()
        eventData.putBoolean("canGoBack", canGoBack)
        eventData.putString("url", view.url ?: "")
        reactContext.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onNavigationStateChange", eventData)
    }
}
