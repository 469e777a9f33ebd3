// Stand-in for React Native's Android library (not served here): only the members this app calls.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule
