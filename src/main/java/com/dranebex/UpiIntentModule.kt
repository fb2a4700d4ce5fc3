package com.dranebex

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class UpiIntentModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "UpiIntentModule"

    @ReactMethod
    fun openUpiUrl(url: String, promise: Promise) {
        val activity: Activity? = reactApplicationContext.currentActivity
        // Rejects with NO_ACTIVITY, since there is nothing to start the intent from.
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No current activity to start intent from")
            return
        }

        try {
            val launchIntent: Intent = when {
                url.startsWith("intent://") -> {
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                }

                url.startsWith("upi://") -> {
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                }

                else -> Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }.apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                setComponent(null)
                selector = null
            }

            val canResolve = launchIntent.resolveActivity(activity.packageManager) != null
            if (!canResolve) {
                // If the store cannot open either, the promise rejects with NO_UPI_APP, carrying
                // the ActivityNotFoundException.
                launchIntent.getPackage()?.let { pkg ->
                    val marketIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$pkg")
                    )
                    try {
                        activity.startActivity(marketIntent)
                        promise.resolve("FALLBACK_STORE")
                    } catch (e: ActivityNotFoundException) {
                        promise.reject("NO_UPI_APP", "No UPI app installed and Play Store unavailable", e)
                    }
                } ?: run {
                    val searchIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=upi")
                    )
                    try {
                        activity.startActivity(searchIntent)
                        promise.resolve("FALLBACK_STORE")
                    } catch (e: ActivityNotFoundException) {
                        promise.reject("NO_UPI_APP", "No UPI app installed and Play Store unavailable", e)
                    }
                }
                // Stops here so the unresolved intent itself is never started.
                return
            }

            activity.startActivity(launchIntent)
            promise.resolve("OPENED")
        } catch (e: Exception) {
            promise.reject("UPI_INTENT_ERROR", e.message, e)
        }
    }
}
