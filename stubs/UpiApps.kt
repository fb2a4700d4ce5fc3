/*
 * Registers a package whose PayActivity answers VIEW intents with upi data in the DEFAULT and
 * BROWSABLE categories.
 */
package com.dranebex

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Stand-in for a UPI payment app installed on the device: registered with Robolectric's package manager. */
fun installUpiApp(packageName: String, label: String) {
  val component = ComponentName(packageName, "$packageName.PayActivity")
  shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
    installPackage(PackageInfo().also {
      it.packageName = packageName
      it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
    })
    addActivityIfNotPresent(component)
    addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT)
      addCategory(Intent.CATEGORY_BROWSABLE)
      addDataScheme("upi")
    })
  }
}
