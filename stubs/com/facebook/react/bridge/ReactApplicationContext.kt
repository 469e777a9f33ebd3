// Stand-in for React Native's Android library (not served here): only the members this app calls.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base.applicationContext) {
    val nativeModules = LinkedHashMap<String, NativeModule>()
    fun getNativeModule(name: String): NativeModule? = nativeModules[name]
}
