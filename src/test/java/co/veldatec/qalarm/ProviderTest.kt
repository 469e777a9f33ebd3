/*
 * Drives the automations content provider through the app's ContentResolver, as an outside caller
 * would. It checks the permission gate, the registry, subscriptions and the alarm actions. Each
 * call parses the string under "result" in the returned Bundle as a JSON object, so failures come
 * back as an "error" field rather than as exceptions; the permission refusal is the exception. The
 * main test runs in a fixed order: automations are switched on through the bridge, an alarm is
 * created, and subscriptions are added and removed. An occurrence is then rung, snoozed and
 * dismissed, and each step uses ids produced by an earlier one.
 */
package co.veldatec.qalarm

import android.net.Uri
import android.os.Bundle
import co.veldatec.qalarm.alarm.AlarmReceiver
import co.veldatec.qalarm.alarm.AlarmStore
import co.veldatec.qalarm.alarm.OccurrenceState
import co.veldatec.qalarm.alarm.RingingService
import co.veldatec.qalarm.automations.AlarmAutomationsContract
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AlarmAutomationsProvider as another app of the family reaches it, through a ContentResolver. */
@RunWith(RobolectricTestRunner::class)
class ProviderTest {
    /**
     * The URI carries only the authority; the method name passed to call picks the operation.
     */
    private val uri = Uri.parse("content://${AlarmAutomationsContract.AUTHORITY}")

    /**
     * Both !! fail the test with NullPointerException when the provider returns no Bundle or no
     * "result" string.
     */
    private fun call(method: String, arg: String? = null, extras: Bundle? = null) =
        JSONObject(app().contentResolver.call(uri, method, arg, extras)!!.getString("result")!!)

    private fun act(action: String, payload: String) =
        call("performAction", action, Bundle().apply { putString("payload", payload) })

    /**
     * No permission is granted in this test, so the very first call must throw SecurityException.
     */
    @Test(expected = SecurityException::class)
    fun callersWithoutThePermissionAreRefused() {
        call("getRegistry")
    }

    @Test
    fun providerServesRegistrySubscriptionsAndActions() {
        shadowOf(app()).grantPermissions(AlarmAutomationsContract.PERMISSION)
        assertEquals(6, call("getRegistry").getJSONArray("actions").length())
        // The registry is served while automations are still off, but listing alarms answers with
        // an error until the bridge enables them.
        assertEquals("integration_disabled", call("listAlarms").getString("error"))
        call { bridge().setAutomationsEnabled(true, it) }

        val id = act("alarm.create", """{"hour":7,"minute":15,"kind":"weekdays","label":"Gym"}""")
            .getJSONObject("alarm").getString("id")
        assertEquals("Gym", call("listAlarms").getJSONArray("alarms").getJSONObject(0).getString("label"))
        call("subscribe", "*", Bundle().apply { putString("eventTypes", "alarm.ringing") })
        // Event types arrive comma-separated; only known ones are kept, so alarm.bogus is dropped,
        // as the next assertion shows.
        call("subscribe", id, Bundle().apply { putString("eventTypes", "alarm.skipped,alarm.bogus") })
        val subs = call("getStatus").getJSONArray("subscriptions")
        // Index 1 is the alarm's own row, because the "*" row was stored first.
        assertEquals("[\"alarm.skipped\"]", subs.getJSONObject(1).getJSONArray("eventTypes").toString())
        // The alarm's own row decides, though the "*" row is stored before it.
        assertEquals(true, act("alarm.skip_next", """{"alarmId":"$id"}""").getJSONObject("alarm").getBoolean("skipNext"))
        // Any broadcast whose "payload" extra mentions the skipped event counts as delivered.
        assertTrue(shadowOf(app()).broadcastIntents.any { it.getStringExtra("payload")?.contains("\"alarm.skipped\"") == true })
        call("unsubscribe", id)
        // Unsubscribing by alarm id removes only that row and leaves the "*" row.
        assertEquals(1, call("getStatus").getJSONArray("subscriptions").length())

        act("alarm.set_enabled", """{"alarmId":"$id","enabled":false}""")
        // Once disabled, no AlarmReceiver alarm carrying the alarm id may remain scheduled.
        assertNull(alarmFor(AlarmReceiver::class.java, id))

        // re_ring schedules an AlarmReceiver alarm whose intent carries the occurrence id, and
        // that is how it is found and fired.
        val occId = act("alarm.re_ring", """{"alarmId":"$id"}""").getString("occurrenceId")
        fire(alarmFor(AlarmReceiver::class.java, occId))
        // Firing that alarm must lead the receiver to start RingingService.
        assertEquals(RingingService::class.java.name, shadowOf(app()).nextStartedService.component!!.className)
        assertEquals("snoozed", act("alarm.snooze", """{"occurrenceId":"$occId"}""").getJSONObject("occurrence").getString("state"))
        assertEquals("dismissed", act("alarm.dismiss", """{"occurrenceId":"$occId"}""").getJSONObject("occurrence").getString("state"))
        // Reading the store directly confirms that the state the action reported was saved.
        assertEquals(OccurrenceState.dismissed, AlarmStore.getOccurrence(occId)!!.state)
        // Unknown method names come back as an error field, not as an exception.
        assertTrue(call("nope").getString("error").startsWith("Unknown method"))
    }
}
