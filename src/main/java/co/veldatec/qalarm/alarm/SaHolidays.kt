/*
 * Decides whether an ISO date is a South African public holiday, using a fixed per-year table of
 * dates and names. A date counts if it equals a listed date, or if it is the Monday after a listed
 * date that falls on a Sunday. The year is read from the first four characters of the date string,
 * so any year without a table entry has no holidays. The names are stored but no lookup here reads
 * them.
 */
package co.veldatec.qalarm.alarm

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * South Africa PUBLIC holidays. Sunday observance rule: when a holiday
 * falls on a Sunday the public holiday is observed on the following Monday.
 */
object SaHolidays {
    /**
     * yyyy-MM-dd; holiday keys, inputs and outputs all use this form.
     */
    private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    // Per calendar year: ISO date it actually falls on -> name
    private val raw: Map<Int, List<Pair<String, String>>> = mapOf(
        2025 to listOf(
            "2025-01-01" to "New Year's Day",
            "2025-03-21" to "Human Rights Day",
            "2025-04-18" to "Good Friday",
            "2025-04-21" to "Family Day",
            "2025-04-27" to "Freedom Day",
            "2025-05-01" to "Workers' Day",
            "2025-06-16" to "Youth Day",
            "2025-08-09" to "National Women's Day",
            "2025-09-24" to "Heritage Day",
            "2025-12-16" to "Day of Reconciliation",
            "2025-12-25" to "Christmas Day",
            "2025-12-26" to "Day of Goodwill",
        ),
        2026 to listOf(
            "2026-01-01" to "New Year's Day",
            "2026-03-21" to "Human Rights Day",
            "2026-04-03" to "Good Friday",
            "2026-04-06" to "Family Day",
            "2026-04-27" to "Freedom Day",
            "2026-05-01" to "Workers' Day",
            "2026-06-16" to "Youth Day",
            "2026-08-09" to "National Women's Day",
            "2026-09-24" to "Heritage Day",
            "2026-12-16" to "Day of Reconciliation",
            "2026-12-25" to "Christmas Day",
            "2026-12-26" to "Day of Goodwill",
        ),
        2027 to listOf(
            "2027-01-01" to "New Year's Day",
            "2027-03-21" to "Human Rights Day",
            "2027-03-26" to "Good Friday",
            "2027-03-29" to "Family Day",
            "2027-04-27" to "Freedom Day",
            "2027-05-01" to "Workers' Day",
            "2027-06-16" to "Youth Day",
            "2027-08-09" to "National Women's Day",
            "2027-09-24" to "Heritage Day",
            "2027-12-16" to "Day of Reconciliation",
            "2027-12-25" to "Christmas Day",
            "2027-12-26" to "Day of Goodwill",
        ),
    )

    /** The date a holiday is OBSERVED (Sunday -> next Monday). */
    fun observedDate(iso: String): String {
        // An input that does not parse as an ISO date throws DateTimeParseException.
        val d = LocalDate.parse(iso, ISO)
        // Only Sundays move; a holiday on a Saturday is observed on the Saturday itself.
        return if (d.dayOfWeek == DayOfWeek.SUNDAY) d.plusDays(1).format(ISO) else iso
    }

    /** True if [iso] is a South African public holiday (or its observed holiday). */
    fun isPublicHoliday(iso: String): Boolean {
        // A string whose first four characters are not digits throws NumberFormatException.
        val year = iso.take(4).toInt()
        val falls = raw[year].orEmpty()
        // Example: a holiday that falls on a Sunday makes both that Sunday and the Monday after it
        // return true.
        return falls.any { (actual, _) ->
            actual == iso || observedDate(actual) == iso
        }
    }
}
