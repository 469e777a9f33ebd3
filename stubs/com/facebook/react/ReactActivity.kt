// Stand-in for React Native's Android library (not served here): only the members this app calls.
// The host's part only: on create it builds the context and keeps the packages' native modules by name.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext

abstract class ReactActivity : Activity() {
    lateinit var reactContext: ReactApplicationContext

    protected open fun getMainComponentName(): String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reactContext = ReactApplicationContext(this)
        for (pkg in (application as ReactApplication).reactNativeHost.getPackages()) {
            pkg.createNativeModules(reactContext).forEach { reactContext.nativeModules[it.getName()] = it }
        }
    }
}
