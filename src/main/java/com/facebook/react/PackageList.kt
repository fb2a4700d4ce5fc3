package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/** The app's autolinked packages, as React Native's Gradle plugin would list them: this app links no other native library. */
class PackageList(application: Application) {
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(MainReactPackage())
}
