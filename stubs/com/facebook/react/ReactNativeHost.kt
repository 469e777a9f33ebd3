// Stand-in for React Native's Android library (not served here): only the members this app calls.
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost(val application: Application) {
    abstract fun getPackages(): List<ReactPackage>
}
