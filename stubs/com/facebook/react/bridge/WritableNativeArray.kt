// Stand-in for React Native's Android library (not served here): only the members this app calls.
package com.facebook.react.bridge

class WritableNativeArray {
    private val values = ArrayList<Any?>()
    fun pushBoolean(value: Boolean) { values.add(value) }
    fun pushInt(value: Int) { values.add(value) }
    fun pushDouble(value: Double) { values.add(value) }
    fun pushString(value: String?) { values.add(value) }
    fun pushNull() { values.add(null) }
    fun pushMap(value: WritableNativeMap) { values.add(value) }
    fun pushArray(value: WritableNativeArray) { values.add(value) }
    fun toArrayList(): ArrayList<Any?> = ArrayList(values)
    override fun toString() = values.toString()
}
