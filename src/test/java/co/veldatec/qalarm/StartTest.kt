package co.veldatec.qalarm

import co.veldatec.qalarm.bridge.QAlarmModule
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityStartsWithQAlarmModuleRegistered() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val module = activity.reactContext.getNativeModule("QAlarmModule") as QAlarmModule
        var result: Any? = "none"
        module.listAlarms(object : Promise {
            override fun resolve(value: Any?) { result = value }
            override fun reject(code: String, message: String?) { result = code }
            override fun reject(code: String, throwable: Throwable?) { result = code }
        })
        println("modules: ${activity.reactContext.nativeModules.keys} listAlarms: $result")
        assertEquals(listOf("QAlarmModule"), activity.reactContext.nativeModules.keys.toList())
        assertTrue(result.toString(), result.toString().startsWith("["))
    }
}
