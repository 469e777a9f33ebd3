/*
 * Constants for the automation interface: event schema and versions, provider authority,
 * permission names, broadcast actions and the receipt timeout. ACTION_TYPES lists the same six
 * names AlarmActionExecutor dispatches on.
 */
package co.veldatec.qalarm.automations

object AlarmAutomationsContract {
    const val EVENT_SCHEMA = "veldatec.alarm.event"
    const val EVENT_VERSION = 1
    const val PROVIDER_VERSION = 1
    const val AUTHORITY = "co.veldatec.qalarm.automations"
    const val PERMISSION = "co.veldatec.qalarm.permission.ALARM_AUTOMATIONS"
    const val ACTION_ALARM_EVENT = "co.veldatec.qalarm.ALARM_EVENT"
    const val ACTION_ALARM_EVENT_RECEIPT = "co.veldatec.qalarm.ALARM_EVENT_RECEIPT"
    const val EVENT_PERMISSION = "co.veldatec.qalarm.permission.ALARM_EVENT"
    /**
     * 30,000 milliseconds, i.e. 30 seconds.
     */
    const val RECEIPT_TIMEOUT_MS = 30_000L

    /**
     * Covers every event name AlarmActionExecutor publishes, plus others.
     */
    val EVENT_TYPES = listOf(
        "alarm.ringing",
        "alarm.snoozed",
        "alarm.dismissed",
        "alarm.acknowledged",
        "alarm.not_acknowledged",
        "alarm.wake_check_failed",
        "alarm.skipped",
        "alarm.could_not_fire",
    )

    val ACTION_TYPES = listOf(
        "alarm.snooze",
        "alarm.dismiss",
        "alarm.skip_next",
        "alarm.create",
        "alarm.re_ring",
        "alarm.set_enabled",
    )

    const val QAUTOMATE_PACKAGE = "co.veldatec.qautomate"
}
