/*
 * Receives the bedtime broadcast, initialises AlarmStore, and hands off to BedtimeStore.onBedtime
 * to post the reminder.
 */
package co.veldatec.qalarm.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BedtimeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        AlarmStore.init(context)
        BedtimeStore.onBedtime(context)
    }
}
