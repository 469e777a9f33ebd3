/*
 * Checks that the app starts under Robolectric and is declared as expected. Creating MainActivity
 * must register exactly the bridge module, and that module's listAlarms must resolve to an array.
 * The manifest must declare the expected activities, services, receivers and provider, and the
 * provider must be guarded by the automations permission. The resource checks pin one string id
 * and several values to fixed numbers and text.
 */
package co.veldatec.qalarm

import co.veldatec.qalarm.bridge.QAlarmModule
import com.facebook.react.bridge.Promise
import android.content.pm.PackageManager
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
        // Starting at "none" means a promise that never settles fails the array check, and the
        // message shows that text.
        var result: Any? = "none"
        module.listAlarms(object : Promise {
            override fun resolve(value: Any?) { result = value }
            // A rejection stores the bare code, which also fails the startsWith check.
            override fun reject(code: String, message: String?) { result = code }
            override fun reject(code: String, throwable: Throwable?) { result = code }
        })
        println("modules: ${activity.reactContext.nativeModules.keys} listAlarms: $result")
        // Exactly one module may be registered; nativeModules is a LinkedHashMap, so its keys come
        // in registration order.
        assertEquals(listOf("QAlarmModule"), activity.reactContext.nativeModules.keys.toList())
        // The stub array's toString prints its values list, so a resolved array starts with "[".
        assertTrue(result.toString(), result.toString().startsWith("["))
    }

    @Test
    fun manifestComponentsAndCommittedResourceIdsResolve() {
        assertEquals(2131558486, R.string.ringing_channel_name)
        assertEquals("qAlarm", app().getString(R.string.app_name))
        assertTrue(app().getString(R.string.ringing_channel_name).isNotBlank())
        assertEquals(8081, app().resources.getInteger(R.integer.react_native_dev_server_port))
        val pm = app().packageManager
        val pkg = pm.getPackageInfo(app().packageName, PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or
            PackageManager.GET_RECEIVERS or PackageManager.GET_PROVIDERS)
        // A component array is null when the package has none of that kind; orEmpty makes it add
        // nothing.
        val names = listOf<Array<out android.content.pm.ComponentInfo>?>(pkg.activities, pkg.services, pkg.receivers, pkg.providers)
            .flatMap { it.orEmpty().toList() }
            .map { it.name.removePrefix("co.veldatec.qalarm.") }.toSet()
        assertEquals(setOf("MainActivity", "alarm.RingingActivity", "alarm.RingingService", "alarm.AlarmReceiver",
            "alarm.BootReceiver", "alarm.BedtimeReceiver", "alarm.CanaryReceiver", "alarm.WakeCheckReceiver",
            "safetynet.SafetyNetWindowReceiver", "safetynet.SafetyNetFireReceiver", "safetynet.SafetyNetCancelReceiver",
            "automations.AlarmAutomationsFallbackReceiver", "automations.AlarmAutomationsProvider"), names)
        // The provider is looked up by its authority, and its read permission is compared.
        assertEquals("co.veldatec.qalarm.permission.ALARM_AUTOMATIONS",
            pm.resolveContentProvider("co.veldatec.qalarm.automations", 0)?.readPermission)
    }
}
