/*
 * Lets page JavaScript list the installed activities that can open a URI and start one of them.
 * getAppList resolves a view intent for the URI and returns JSON text: an array of objects with
 * appName and appPackage. openApp resolves the same kind of intent again, takes the first activity
 * from the requested package, pins the intent to that activity and hands it to onAppLaunched,
 * which decides how it starts. The two calls share no state, so a package from getAppList is used
 * only if it still resolves when openApp runs.
 */
package com.dranebex

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * JS bridge exposed to the CAVE WebView.
 * Lists the apps that can handle a UPI deep link and launches a chosen one.
 */
class CaveJsBridge(private val context: Context, private val onAppLaunched: (Intent) -> Unit) {

    companion object {
        private const val TAG = "CaveJsBridge"
    }

    @JavascriptInterface
    fun getAppList(uri: String?): String {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        val packageManager = context.packageManager
        val supportedApps = JSONArray()
        try {
            val list = packageManager.queryIntentActivities(intent, 0)
            for (info in list) {
                val app = JSONObject()
                val appName = packageManager.getApplicationLabel(info.activityInfo.applicationInfo) as String
                app.put("appName", appName)
                app.put("appPackage", info.activityInfo.packageName)
                supportedApps.put(app)
            }
        } catch (e: Exception) {
            // An error inside the loop ends it, so the entries added before the error are still
            // returned.
            Log.d(TAG, "getAppList failed: ${e.message}")
        }
        return supportedApps.toString()
    }

    @JavascriptInterface
    fun openApp(upiClientPackage: String?, upiUrl: String?): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(upiUrl))
        val packageManager = context.packageManager
        val list = packageManager.queryIntentActivities(intent, 0)
        val targetActivity = list.firstOrNull { it.activityInfo.packageName == upiClientPackage }
        if (targetActivity == null) return false

        return try {
            intent.setClassName(targetActivity.activityInfo.packageName, targetActivity.activityInfo.name)
            onAppLaunched(intent)
            true
        } catch (e: Exception) {
            Log.d(TAG, "openApp failed: ${e.message}")
            false
        }
    }
}
