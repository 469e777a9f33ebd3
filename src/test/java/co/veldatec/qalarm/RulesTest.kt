/*
 * Checks the rules the app's scheduling and safety features rest on by calling the rule objects
 * directly, not through the bridge or the provider. next wraps a schedule in an enabled record,
 * lets a lambda alter that record, and reduces ScheduleMath's answer to an ISO date string, or
 * null when no fire is found. The start point is a Sunday at midnight, so a 6:30 alarm fires that
 * same day unless the schedule, a pause, a skip or the record's state pushes it later. The last
 * tests cover the error strings of AlarmActionExecutor, which need AlarmStore initialised first,
 * and the cleartext HTTP check.
 */
package co.veldatec.qalarm

import co.veldatec.qalarm.alarm.AlarmRecord
import co.veldatec.qalarm.alarm.AlarmSchedule
import co.veldatec.qalarm.alarm.AlarmStore
import co.veldatec.qalarm.alarm.OccurrenceMachine
import co.veldatec.qalarm.alarm.OccurrenceState
import co.veldatec.qalarm.alarm.PauseRange
import co.veldatec.qalarm.alarm.ScheduleMath
import co.veldatec.qalarm.automations.AlarmActionExecutor
import co.veldatec.qalarm.safetynet.Combination
import co.veldatec.qalarm.safetynet.HttpActionClient
import co.veldatec.qalarm.safetynet.PasswordRule
import co.veldatec.qalarm.safetynet.PasswordRules
import co.veldatec.qalarm.safetynet.RuleKind
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: schedules, occurrence states, lock rules, automation action errors. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A Sunday at midnight; the first assertion below shows that weekday index 0 is Sunday.
     */
    private val sunday = LocalDateTime.of(2026, 12, 20, 0, 0)

    /**
     * Only the date part of the result is compared, so the fire time's hour and zone play no part
     * here.
     */
    private fun next(schedule: AlarmSchedule, from: LocalDateTime = sunday, change: (AlarmRecord) -> AlarmRecord = { it }) =
        ScheduleMath.nextFireAt(change(AlarmRecord("a", "A", true, schedule = schedule, createdAt = "", updatedAt = "")), from)
            ?.toLocalDate()?.toString()

    /**
     * Every schedule starts at 6:30 on all seven weekdays, and each test narrows it with copy.
     */
    private fun s(kind: String) = AlarmSchedule(kind = kind, hour = 6, minute = 30, weekdays = listOf(0, 1, 2, 3, 4, 5, 6))

    @Test
    fun scheduleKindsPickTheirDays() {
        // Index 0 fires on the start day and index 1 on the next day.
        assertEquals("2026-12-20", next(s("weekdays").copy(weekdays = listOf(0))))
        assertEquals("2026-12-21", next(s("weekdays").copy(weekdays = listOf(1))))
        // From 7:00 the 6:30 slot has passed, so the next day is chosen.
        assertEquals("2026-12-21", next(s("weekdays"), sunday.withHour(7)))
        assertEquals("2026-12-22", next(s("once").copy(date = "2026-12-22")))
        // A once date before the start yields null, not a fire in the past.
        assertNull(next(s("once").copy(date = "2026-12-19")))
        // every_n_days counts from the anchor: with the anchor one day before the start and n = 3,
        // the fire falls three days after the anchor, two days after the start.
        assertEquals("2026-12-22", next(s("every_n_days").copy(everyNDays = 3, anchorDate = "2026-12-19")))
        // Two days on and three off give a five-day cycle; the anchor is four days before the
        // start, so the start falls on an off day, and the next on day is five days after the
        // anchor, the day after the start.
        assertEquals("2026-12-21", next(s("shift").copy(shiftOnDays = 2, shiftOffDays = 3, anchorDate = "2026-12-16")))
        assertEquals("2026-12-24", next(s("dates").copy(dates = listOf("2026-12-24"))))
        // A monthly schedule with no other fields set yields no fire.
        assertNull(next(s("monthly")))
    }

    @Test
    fun holidaysPausesSkipsAndDisabledAlarms() {
        val sundayHoliday = LocalDateTime.of(2026, 8, 9, 0, 0)
        // With holidayPolicy skip this Sunday and the Monday after it are both passed over, so the
        // fire lands on the Tuesday; the default policy, checked next, fires on the Sunday itself.
        assertEquals("2026-08-11", next(s("weekdays").copy(holidayPolicy = "skip"), sundayHoliday))
        assertEquals("2026-08-09", next(s("weekdays"), sundayHoliday))
        // A pause over the start day and the two days after it puts the fire on the following day,
        // so both ends of the range are inclusive.
        assertEquals("2026-12-23", next(s("weekdays")) { it.copy(pause = PauseRange("2026-12-20", "2026-12-22")) })
        // Listing the start day in skippedDates, or setting skipNext, each moves the fire by one
        // day.
        assertEquals("2026-12-21", next(s("weekdays")) { it.copy(skippedDates = listOf("2026-12-20")) })
        assertEquals("2026-12-21", next(s("weekdays")) { it.copy(skipNext = true) })
        // A disabled record yields null.
        assertNull(next(s("weekdays")) { it.copy(enabled = false) })
    }

    @Test
    fun occurrenceTransitionsCountAndRefuseIllegalMoves() {
        val rung = OccurrenceMachine.transition(OccurrenceMachine.create("a", "t0"), OccurrenceState.ringing, at = "t1")
        val again = OccurrenceMachine.transition(OccurrenceMachine.transition(rung, OccurrenceState.snoozed),
            OccurrenceState.ringing, at = "t2")
        // After ring, snooze and ring there are two rings and one snooze, and firstRingAt keeps
        // the first ring's time, t1, not t2.
        assertEquals(listOf(2, 1, "t1"), listOf(again.ringCount, again.snoozeCount, again.firstRingAt))
        // Three transitions leave four history entries.
        assertEquals(4, again.history.size)
        // A ringing occurrence cannot ring again and a missed one cannot ring, while a timed-out
        // one may ring again and a snoozed one may be dismissed.
        assertFalse(OccurrenceMachine.canTransition(OccurrenceState.ringing, OccurrenceState.ringing))
        assertFalse(OccurrenceMachine.canTransition(OccurrenceState.missed, OccurrenceState.ringing))
        assertTrue(OccurrenceMachine.canTransition(OccurrenceState.timed_out, OccurrenceState.ringing))
        assertTrue(OccurrenceMachine.canTransition(OccurrenceState.snoozed, OccurrenceState.dismissed))
        // An illegal move from ringing throws instead of returning the occurrence unchanged.
        assertTrue(runCatching { OccurrenceMachine.transition(again, OccurrenceState.wake_check_passed) }.isFailure)
    }

    @Test
    fun passwordRulesValidateMatchAndPickTheFirstEnabled() {
        // validateRule returns non-null for these three rules and null for the CONTAINS rule; the
        // first regex can match zero characters, and the second does not compile.
        assertNotNull(PasswordRules.validateRule(PasswordRule(RuleKind.REGEX, "a*")))
        assertNotNull(PasswordRules.validateRule(PasswordRule(RuleKind.REGEX, "(")))
        assertNotNull(PasswordRules.validateRule(PasswordRule(RuleKind.EXACT, "abc")))
        assertNull(PasswordRules.validateRule(PasswordRule(RuleKind.CONTAINS, "ab")))
        // Matching ignores case unless caseSensitive is set.
        assertTrue(PasswordRules.matchesRule("MY Pin", PasswordRule(RuleKind.STARTS_WITH, "my")))
        assertFalse(PasswordRules.matchesRule("MY Pin", PasswordRule(RuleKind.STARTS_WITH, "my", caseSensitive = true)))
        // REGEX finds the pattern anywhere in the input; the whole input need not match.
        assertTrue(PasswordRules.matchesRule("code 42 ok", PasswordRule(RuleKind.REGEX, "\\d+")))
        val combos = listOf(
            Combination("1", "off", PasswordRule(RuleKind.CONTAINS, "42"), enabled = false),
            Combination("2", "on", PasswordRule(RuleKind.ENDS_WITH, "42")),
        )
        // The disabled combination is passed over even though its rule matches, so the enabled one
        // with id "2" is picked.
        assertEquals("2", PasswordRules.evaluate("x42", combos)?.id)
        // An unknown kind falls back to EXACT instead of failing the parse.
        assertEquals(RuleKind.EXACT, PasswordRules.fromJson(JSONArray("""[{"kind":"ODD","value":"v"}]""")).single().rule.kind)
    }

    @Test
    fun automationActionsRefuseBadRequests() {
        // perform reads and writes AlarmStore, which has to be initialised with a context first.
        AlarmStore.init(app())
        // Failures come back in the result's "error" field, not as exceptions.
        fun err(action: String, payload: String) =
            AlarmActionExecutor.perform(app(), action, JSONObject(payload)).optString("error")
        assertEquals("Unsupported action: alarm.explode", err("alarm.explode", "{}"))
        assertEquals("missing_occurrenceId", err("alarm.snooze", "{}"))
        assertEquals("missing_occurrence", err("alarm.dismiss", """{"occurrenceId":"x"}"""))
        // An hour of 24 is out of range and is refused.
        assertEquals("hour/minute required", err("alarm.create", """{"hour":24,"minute":0}"""))
        val id = AlarmActionExecutor.perform(app(), "alarm.create", JSONObject("""{"hour":6,"minute":0}"""))
            .getJSONObject("alarm").getString("id")
        assertEquals("missing_enabled", err("alarm.set_enabled", """{"alarmId":"$id"}"""))
        // A freshly created occurrence has not rung, so snoozing it is refused as not_ringing.
        val occ = AlarmStore.upsertOccurrence(OccurrenceMachine.create(id, "2026-12-20T06:00:00Z"))
        assertEquals("not_ringing", err("alarm.snooze", """{"occurrenceId":"${occ.id}"}"""))
        // With snoozeMax 0 the same non-ringing occurrence now gets snooze_limit, so the limit
        // check runs before the ringing-state check.
        AlarmStore.upsert(AlarmStore.get(id)!!.copy(snoozeMax = 0))
        assertEquals("snooze_limit", err("alarm.snooze", """{"occurrenceId":"${occ.id}"}"""))
    }

    @Test
    fun plainHttpGoesOnlyToLocalAddresses() {
        // A literal private-range address passes without throwing.
        HttpActionClient.requireCleartextPolicy("http://192.168.1.20/hook")
        // A name that merely starts like a private address is judged by what it resolves to.
        val refused = runCatching { HttpActionClient.requireCleartextPolicy("http://10.0.0.1.example.invalid/hook") }
        // The refusal comes as IllegalArgumentException.
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
    }
}
