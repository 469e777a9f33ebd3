/*
 * Computes alarm fire times in the system time zone. nextFireAt steps one day at a time from the
 * start date, keeps days that pass both matchesDay (the repeat rule) and allowedOnDate (skipped
 * dates, pause and holiday policy), and builds a candidate at the alarm's hour and minute. It
 * returns the first candidate not before `from`, after dropping one if skipNext is set.
 * toEpochMillis turns the result into a timestamp.
 */
package co.veldatec.qalarm.alarm

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Pure schedule math with no Android dependencies.
 */
object ScheduleMath {
    private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    /**
     * A getter rather than a stored value, so each call reads the current system zone.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    /**
     * The next fire instant at or after [from] for [alarm], or null when
     * disabled / no upcoming date (e.g. a one-time alarm in the past).
     */
    fun nextFireAt(alarm: AlarmRecord, from: LocalDateTime = LocalDateTime.now(zone), horizonDays: Long = 400): LocalDateTime? {
        if (!alarm.enabled) return null
        var skipOnce = alarm.skipNext
        // Starts with today: today's time is used only if it is not earlier than `from`.
        var day = from.toLocalDate()
        // Both ends are inclusive, so a horizon of 400 checks 401 days.
        val end = day.plusDays(horizonDays)
        while (!day.isAfter(end)) {
            if (matchesDay(alarm, day) && allowedOnDate(alarm, day)) {
                val candidate = LocalDateTime.of(
                    day,
                    LocalTime.of(alarm.schedule.hour, alarm.schedule.minute)
                )
                if (!candidate.isBefore(from)) {
                    // Only the local copy is cleared; alarm.skipNext itself is never changed here.
                    if (skipOnce) {
                        // "Skip next": swallow the very next eligible occurrence, then resume.
                        skipOnce = false
                    } else {
                        return candidate
                    }
                }
            }
            day = day.plusDays(1)
        }
        // No eligible day within the horizon, for example a one-time alarm whose date has passed.
        return null
    }

    fun matchesDay(alarm: AlarmRecord, day: LocalDate): Boolean {
        val s = alarm.schedule
        return when (s.kind) {
            "once" -> s.date == day.format(ISO)
            "weekdays" -> {
                // 0=Sunday .. 6=Saturday.
                val dow = if (day.dayOfWeek == DayOfWeek.SUNDAY) 0 else day.dayOfWeek.value
                // java.time numbers Monday to Saturday as 1 to 6, which match this scheme; only
                // Sunday (7) is remapped to 0.
                dow in s.weekdays.toSet()
            }
            "every_n_days" -> {
                val n = s.everyNDays.coerceAtLeast(1)
                // With no anchor, the day itself becomes the anchor, so diff is 0 and every day
                // matches.
                val anchor = LocalDate.parse(s.anchorDate ?: day.format(ISO), ISO)
                val diff = ChronoUnit.DAYS.between(anchor, day)
                // Example: n=3 gives diff 6 a match and diff 7 none; days before the anchor never
                // match.
                diff >= 0 && diff % n == 0L
            }
            "shift" -> {
                val on = s.shiftOnDays.coerceAtLeast(1)
                val cycle = on + s.shiftOffDays.coerceAtLeast(0)
                if (cycle <= 0) false
                else {
                    // As above, a missing anchor makes every day an on day.
                    val anchor = LocalDate.parse(s.anchorDate ?: day.format(ISO), ISO)
                    val diff = ChronoUnit.DAYS.between(anchor, day)
                    // Example: 4 on and 3 off gives a cycle of 7; diff 9 gives 9%7=2, which is
                    // below 4 (on), and diff 12 gives 5 (off).
                    diff >= 0 && (diff % cycle) < on
                }
            }
            "dates" -> day.format(ISO) in s.dates
            else -> false
        }
    }

    /** Excluded-date, pause window and holiday policy checks. */
    fun allowedOnDate(alarm: AlarmRecord, day: LocalDate): Boolean {
        val iso = day.format(ISO)
        if (iso in alarm.skippedDates) return false
        val pause = alarm.pause
        // Comparing strings is correct here because yyyy-MM-dd sorts in date order; both ends of
        // the pause are inclusive.
        if (pause != null && iso >= pause.start && iso <= pause.end) return false
        // Holidays are checked only when the policy is "skip"; any other policy value lets
        // holidays fire.
        if (alarm.schedule.holidayPolicy == "skip" && SaHolidays.isPublicHoliday(iso)) return false
        return true
    }

    /**
     * If the local time falls in a daylight-saving gap, atZone moves it forward by the length of
     * the gap.
     */
    fun toEpochMillis(dt: LocalDateTime): Long =
        dt.atZone(zone).toInstant().toEpochMilli()
}
