/*
 * Gives the Robolectric tests shared helpers: a bridge module taken from a freshly set-up
 * MainActivity, a synchronous way to capture what a Promise-based bridge call settles with,
 * converters from the bridge's writable map and array to plain collections, and access to the
 * alarms the shadowed AlarmManager holds. alarmFor finds a scheduled alarm by receiver class and
 * an extra value, and fire delivers that alarm and drains the main looper, so its receiver has run
 * before the test goes on.
 */
package co.veldatec.qalarm

import android.app.AlarmManager
import android.app.Application
import android.os.Looper
import co.veldatec.qalarm.bridge.QAlarmModule
import com.facebook.react.bridge.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Test helpers: the bridge as MainActivity registers it, and the alarms AlarmManager holds. */
fun app(): Application = RuntimeEnvironment.getApplication()

/**
 * Each call sets up a new MainActivity, whose onCreate registers the packages' modules again, and
 * looks the module up by name in that activity's context.
 */
fun bridge(): QAlarmModule =
    Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .reactContext.getNativeModule("QAlarmModule") as QAlarmModule

/** Runs a bridge call and returns what it resolved, or "rejected:<code>". */
fun call(block: (Promise) -> Unit): Any? {
    // Only a settlement made before block returns is seen; a call that settles later leaves this
    // null.
    var result: Any? = null
    block(object : Promise {
        override fun resolve(value: Any?) { result = value }
        override fun reject(code: String, message: String?) { result = "rejected:$code" }
        override fun reject(code: String, throwable: Throwable?) { result = "rejected:$code" }
    })
    return result
}

/**
 * The cast throws ClassCastException when the call resolved anything but a WritableNativeMap, such
 * as a "rejected:" string, so the test fails here.
 */
@Suppress("UNCHECKED_CAST")
fun map(value: Any?): Map<String, Any?> = (value as com.facebook.react.bridge.WritableNativeMap).toHashMap()

fun list(value: Any?): List<Any?> = (value as com.facebook.react.bridge.WritableNativeArray).toArrayList()

fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(app().getSystemService(AlarmManager::class.java)).scheduledAlarms

/** The alarm registered for [receiver], whose intent carries [extra] when given. */
fun alarmFor(receiver: Class<*>, extra: String? = null): ShadowAlarmManager.ScheduledAlarm? =
    alarms().lastOrNull { a ->
        val intent = shadowOf(a.operation).savedIntent
        // With extra given, any extra whose value equals it matches, whatever its key; lastOrNull
        // returns the last matching alarm in the list.
        intent.component?.className == receiver.name &&
            (extra == null || intent.extras?.keySet()?.any { intent.extras?.get(it) == extra } == true)
    }

/** Lets AlarmManager fire [alarm] and delivers the broadcast. */
fun fire(alarm: ShadowAlarmManager.ScheduledAlarm?) {
    // The !! makes a missing alarm fail the test with NullPointerException.
    shadowOf(app().getSystemService(AlarmManager::class.java)).fireAlarm(alarm!!)
    // Idling the main looper runs the queued broadcast delivery, so the receiver has run when fire
    // returns.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * extra is pasted in raw just before the closing brace, so it must start with a comma and continue
 * with valid JSON fields; the schedule fires on all seven weekdays.
 */
fun alarmJson(id: String, extra: String = ""): String =
    """{"id":"$id","label":"Work $id","enabled":true,"schedule":{"kind":"weekdays","hour":6,"minute":30,
        "weekdays":[0,1,2,3,4,5,6]},"createdAt":"2026-01-01T00:00:00Z","updatedAt":"2026-01-01T00:00:00Z"$extra}"""
