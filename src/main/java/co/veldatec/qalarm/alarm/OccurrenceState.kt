/*
 * Lists the occurrence states; parse falls back to scheduled for any unknown name.
 */
package co.veldatec.qalarm.alarm

enum class OccurrenceState {
    scheduled, pre_alarm, ringing, snoozed, dismissed,
    wake_check_passed, wake_check_failed, timed_out, missed,
    skipped, paused, could_not_fire;

    companion object {
        fun parse(raw: String): OccurrenceState =
            entries.firstOrNull { it.name == raw } ?: scheduled
    }
}
