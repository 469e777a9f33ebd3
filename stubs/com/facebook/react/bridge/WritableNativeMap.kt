// Stand-in for React Native's Android library (not served here): only the members this app calls.
package com.facebook.react.bridge

class WritableNativeMap {
    private val values = LinkedHashMap<String, Any?>()
    fun putBoolean(key: String, value: Boolean) { values[key] = value }
    fun putInt(key: String, value: Int) { values[key] = value }
    fun putDouble(key: String, value: Double) { values[key] = value }
    fun putString(key: String, value: String?) { values[key] = value }
    fun putNull(key: String) { values[key] = null }
    fun putMap(key: String, value: WritableNativeMap) { values[key] = value }
    fun putArray(key: String, value: WritableNativeArray) { values[key] = value }
    fun toHashMap(): HashMap<String, Any?> = HashMap(values)
    override fun toString() = values.toString()
}
