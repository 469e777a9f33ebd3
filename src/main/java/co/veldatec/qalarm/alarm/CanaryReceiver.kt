/*
 * Handles the canary broadcast by reading the expected fire time from AlarmStore meta and storing
 * how late it arrived. It warns through AlarmNotifier when the canary was more than a minute late,
 * then calls AlarmScheduler.rescheduleAll.
 */
package co.veldatec.qalarm.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reliability canary. When it fires, we compare the actual fire time against the time it
 * was expected, record how late it was, and reschedule.
 */
class CanaryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        AlarmStore.init(context)
        val expected = AlarmStore.meta().optLong("canaryExpectedAt", 0L)
        val now = System.currentTimeMillis()
        if (expected > 0) {
            // Clamped at zero so an early delivery counts as on time; for example, 90,500 ms late
            // stores 90500 and shows 90s in the message.
            val lateMs = (now - expected).coerceAtLeast(0L)
            AlarmStore.putMeta("canaryLateMs", lateMs)
            if (lateMs > 60_000L) {
                // Canary delayed by more than 60s — likely battery management.
                AlarmNotifier.notifyCouldNotFire(
                    context,
                    "Silent check was ${lateMs / 1000}s late — check battery settings"
                )
            }
        }
        AlarmScheduler.rescheduleAll(context)
    }
}
