/*
 * Robolectric tests that drive QAlarmModule methods through call, which hands each method a
 * promise and returns what that promise settled with; rejections read back as "rejected:<code>".
 * Each test checks the side effects: AlarmManager registrations looked up by receiver class and
 * key, posted notifications, broadcasts to the automations package, and started settings
 * activities. Map and list results are read through the map and list helpers.
 */
package co.veldatec.qalarm

import android.content.Intent
import android.provider.Settings
import co.veldatec.qalarm.alarm.AlarmReceiver
import co.veldatec.qalarm.alarm.AlarmStore
import co.veldatec.qalarm.alarm.BedtimeReceiver
import co.veldatec.qalarm.alarm.ScheduleMath
import co.veldatec.qalarm.safetynet.CredentialVault
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bridge jobs, called on QAlarmModule as MainActivity's React host registers it. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own module.
     */
    private val m = bridge()

    @Test
    fun manageAlarmsSchedulesAroundPausesAndGroups() {
        val today = LocalDate.now()
        // The pause runs from today to three days later, and the alarm joins group g.
        val pause = ""","groupId":"g","pause":{"start":"$today","end":"${today.plusDays(3)}"}"""
        assertEquals("a1", map(call { m.upsertAlarm(alarmJson("a1", pause), it) })["id"])
        val trigger = alarmFor(AlarmReceiver::class.java, "a1")!!.triggerAtMs
        // The first trigger is expected at 06:30 on the day after the pause ends, that is today
        // plus four days.
        assertEquals(ScheduleMath.toEpochMillis(LocalDateTime.of(today.plusDays(4), java.time.LocalTime.of(6, 30))), trigger)
        assertEquals(1, list(call { m.listAlarms(it) }).size)
        assertEquals(false, map(call { m.setEnabled("a1", false, it) })["enabled"])
        // Disabling the alarm cancels its FIRE registration.
        assertNull(alarmFor(AlarmReceiver::class.java, "a1"))
        // Enabling group g re-enables a1 at the same trigger time, while an unknown group matches
        // no alarms.
        assertEquals(1, list(call { m.setGroupEnabled("g", true, it) }).size)
        assertEquals(trigger, alarmFor(AlarmReceiver::class.java, "a1")!!.triggerAtMs)
        assertEquals(0, list(call { m.setGroupEnabled("other", false, it) }).size)
        call { m.setAllEnabled(false, it) }
        assertNull(alarmFor(AlarmReceiver::class.java, "a1"))
        // An unknown id is rejected as missing, and an empty JSON object fails the upsert.
        assertEquals("rejected:missing", call { m.setEnabled("nope", true, it) })
        assertEquals("rejected:upsert_failed", call { m.upsertAlarm("{}", it) })
        assertEquals(true, call { m.deleteAlarm("a1", it) })
        assertEquals(0, list(call { m.listAlarms(it) }).size)
    }

    @Test
    fun skipNextMovesTheTriggerAndPublishesSkipped() {
        // Turning the integration on makes the skip publish an event to the companion package.
        call { m.setAutomationsEnabled(true, it) }
        call { m.upsertAlarm(alarmJson("a1"), it) }
        val first = alarmFor(AlarmReceiver::class.java, "a1")!!.triggerAtMs
        assertEquals(true, map(call { m.skipNext("a1", it) })["skipNext"])
        // Skipping moves the trigger by exactly one day (86,400,000 ms) and records a skipped
        // occurrence as the most recent one.
        assertEquals(first + 86_400_000L, alarmFor(AlarmReceiver::class.java, "a1")!!.triggerAtMs)
        assertEquals("skipped", map(list(call { m.listOccurrences(5, it) }).first())["state"])
        // Events are broadcasts to co.veldatec.qautomate, and the payload JSON carries their type.
        val event = shadowOf(app()).broadcastIntents.last { it.`package` == "co.veldatec.qautomate" }
        assertTrue(event.getStringExtra("payload")!!.contains("\"type\":\"alarm.skipped\""))
    }

    @Test
    fun ringInOneMinuteSchedulesASelfTest() {
        val id = map(call { m.ringInOneMinute(it) })["alarmId"] as String
        // The self-test must trigger within the next 60,000 ms.
        val at = alarmFor(AlarmReceiver::class.java, id)!!.triggerAtMs - System.currentTimeMillis()
        assertTrue("$at", at in 0..60_000)
        assertEquals("Self-test", AlarmStore.get(id)!!.label)
    }

    @Test
    fun bedtimeSettingsScheduleTheReminder() {
        val day = LocalDate.now().plusDays(2)
        // Turns the weekday alarm into a one-off two days out, so there is a single next wake
        // time.
        call { m.upsertAlarm(alarmJson("a1").replace("\"kind\":\"weekdays\"", "\"kind\":\"once\",\"date\":\"$day\""), it) }
        val saved = map(call { m.setBedtimeSettings("""{"enabled":true,"sleepHours":8,"remindMinutesBefore":30}""", it) })
        assertEquals(true, saved["enabled"])
        assertEquals(true, map(call { m.getBedtimeSettings(it) })["enabled"])
        val reminder = alarmFor(BedtimeReceiver::class.java)!!
        // Eight hours of sleep before 06:30 is 22:30 the night before, and reminding 30 minutes
        // earlier gives 22:00.
        assertEquals(ScheduleMath.toEpochMillis(LocalDateTime.of(day, java.time.LocalTime.of(22, 0)).minusDays(1)), reminder.triggerAtMs)
        call { m.setEnabled("a1", false, it) }
        // Disabling the only alarm cancels the reminder, and re-enabling it registers the reminder
        // again.
        assertNull(alarmFor(BedtimeReceiver::class.java))
        call { m.setEnabled("a1", true, it) }
        fire(alarmFor(BedtimeReceiver::class.java))
        // Firing the reminder posts exactly one notification, titled Bedtime.
        assertEquals("Bedtime", shadowOf(app().getSystemService(android.app.NotificationManager::class.java))
            .allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun reliabilityStatusAndSettingsOpeners() {
        assertTrue(map(call { m.getReliabilityStatus(it) }).containsKey("canScheduleExact"))
        // Each opener returns true and launches the matching system settings screen; for samsung
        // the battery guide opens the request to ignore battery optimisations.
        assertEquals(true, call { m.openFullScreenIntentSettings(it) })
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app()).nextStartedActivity.action)
        assertEquals(true, call { m.openBatteryGuide("samsung", it) })
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app()).nextStartedActivity.action)
    }

    @Test
    fun secretsAreSealedListedAndDeleted() {
        // Installs the test keystore before any secret is stored.
        TestKeyStore.install()
        assertEquals(true, call { m.storeSecret("hook", "s3cret", it) })
        assertEquals(listOf("hook"), list(call { m.listSecrets(it) }))
        assertEquals("s3cret", CredentialVault(app()).retrieve("hook"))
        // The plain secret does not appear among the stored preference values; only the vault's
        // retrieve returns it.
        assertFalse(app().getSharedPreferences("qalarm_safety_credentials", 0).all.values.contains("s3cret"))
        assertEquals(true, call { m.deleteSecret("hook", it) })
        assertEquals(emptyList<Any>(), list(call { m.listSecrets(it) }))
    }

    @Test
    fun safetyLockOpensOnlyForAnOpenCombination() {
        assertEquals(false, call { m.isSafetyLockConfigured(it) })
        // With no combinations saved, any input unlocks, even an empty one.
        assertEquals(true, call { m.unlockSafetyNet("", it) })
        val combos = """[{"kind":"ENDS_WITH","value":"1234"},{"kind":"EXACT","value":"decoy","action":"DECOY"}]"""
        assertEquals(true, call { m.saveSafetyLockCombinations(combos, it) })
        assertEquals(true, call { m.isSafetyLockConfigured(it) })
        // The ENDS_WITH combination matches by suffix. Neither "DECOY" nor an unmatched input
        // unlocks.
        assertEquals(true, call { m.unlockSafetyNet("xx1234", it) })
        assertEquals(false, call { m.unlockSafetyNet("DECOY", it) })
        assertEquals(false, call { m.unlockSafetyNet("nope", it) })
        // A JSON object where an array is expected fails to save.
        assertEquals("rejected:lock_save_failed", call { m.saveSafetyLockCombinations("{}", it) })
    }

    @Test
    fun automationsSwitchSubscribesEveryAlarm() {
        assertEquals(false, map(call { m.getAutomationsStatus(it) })["integrationEnabled"])
        // Enabling creates a single wildcard subscription ("*") covering eight event types.
        // Disabling clears the switch but keeps that subscription.
        val on = map(call { m.setAutomationsEnabled(true, it) })
        assertEquals(true, on["integrationEnabled"])
        val sub = map(list(on["subscriptions"]).single())
        assertEquals("*", sub["alarmId"])
        assertEquals(8, list(sub["eventTypes"]).size)
        val off = map(call { m.setAutomationsEnabled(false, it) })
        assertEquals(false, off["integrationEnabled"])
        assertEquals(1, list(off["subscriptions"]).size)
    }
}
