/*
 * Keeps reliability diagnostics in AlarmStore meta and opens system settings screens. onAppStart
 * and onBootOrTimeChange both refresh lastHeartbeatAt. onAppStart also flags a suspected force
 * stop when the previous heartbeat is over 36 hours old. status merges that flag and the canary
 * lateness with live permission checks, and the two open methods report through their Boolean
 * result whether a screen was started.
 */
package co.veldatec.qalarm.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import org.json.JSONObject

/**
 * Reliability diagnostics: heartbeat, force-stop detection, battery guidance.
 * All state is persisted in AlarmStore meta.
 */
object ReliabilityMonitor {

    /**
     * If the last heartbeat is older than 36h, the app was likely force-stopped;
     * record that suspicion.
     */
    fun onAppStart(context: Context) {
        AlarmStore.putMeta("lastAppStartAt", System.currentTimeMillis())
        val last = AlarmStore.meta().optLong("lastHeartbeatAt", 0L)
        val now = System.currentTimeMillis()
        val gapMs = now - last
        // 36 hours is 129,600,000 ms. When last is 0 because no heartbeat was ever stored, the
        // flag is cleared instead of set, so a first launch is not flagged.
        if (last > 0 && gapMs > 36L * 60 * 60 * 1000) {
            AlarmStore.putMeta("forceStoppedSuspected", true)
        } else {
            AlarmStore.putMeta("forceStoppedSuspected", false)
        }
        // The heartbeat is written after the check, so the gap is measured against the value
        // stored before this call.
        AlarmStore.putMeta("lastHeartbeatAt", now)
    }

    /** Records the reschedule action and refreshes the heartbeat. */
    fun onBootOrTimeChange(context: Context, action: String) {
        AlarmStore.putMeta("lastRescheduleAction", action)
        AlarmStore.putMeta("lastHeartbeatAt", System.currentTimeMillis())
        AlarmStore.putMeta("forceStoppedSuspected", false)
    }

    /** Live diagnostics snapshot. */
    fun status(context: Context): JSONObject {
        val am = context.getSystemService(AlarmManager::class.java)
        val nm = context.getSystemService(NotificationManager::class.java)
        // Below API 31 (S) and API 34 (UPSIDE_DOWN_CAKE) these checks are unavailable and are
        // reported as granted.
        val exactGranted =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.canScheduleExactAlarms() else true
        val fsiGranted =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                nm.canUseFullScreenIntent() else true
        val notifsEnabled = nm.areNotificationsEnabled()
        val m = AlarmStore.meta()
        // canaryLateMs stays JSON null until CanaryReceiver has stored a value, so 0 means an
        // on-time canary and not an unknown one.
        return JSONObject()
            .put("canScheduleExact", exactGranted)
            .put("canUseFullScreenIntent", fsiGranted)
            .put("notificationsEnabled", notifsEnabled)
            .put("forceStoppedSuspected", m.optBoolean("forceStoppedSuspected", false))
            .put("canaryLateMs", if (m.has("canaryLateMs")) m.optLong("canaryLateMs") else JSONObject.NULL)
            .put("lastCouldNotFire", m.optString("lastCouldNotFire", null))
    }

    /**
     * Returns false below API 34 or when starting the activity throws, for example when nothing
     * handles the settings action.
     */
    fun openFullScreenIntentSettings(context: Context): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val i = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
            i.data = Uri.parse("package:${context.packageName}")
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i); true
        } else false
    } catch (e: Exception) { false }

    /**
     * Opens the most direct battery-optimization settings screen available, falling back
     * to the app details screen. Best-effort, never throws.
     */
    fun openBatteryGuide(context: Context, brand: String): Boolean {
        val pm = context.getSystemService(PowerManager::class.java)
        try {
            // While the app is still battery-optimized, this asks directly for the exemption;
            // otherwise it opens the general optimization list.
            if (!pm.isIgnoringBatteryOptimizations(context.packageName)) {
                val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                i.data = Uri.parse("package:${context.packageName}")
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            } else {
                val i = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            }
        } catch (e: Exception) {
            // Any failure of the first launch falls back to the app details screen; only if that
            // also fails is false returned, and the brand is then not recorded.
            try {
                val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                i.data = Uri.parse("package:${context.packageName}")
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            } catch (e1: Exception) { return false }
        }
        AlarmStore.putMeta("lastBatteryGuideBrand", brand)
        return true
    }
}
