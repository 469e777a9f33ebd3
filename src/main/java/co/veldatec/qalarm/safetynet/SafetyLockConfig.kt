/*
 * Keeps the Safety Lock combinations as one JSON string in private shared preferences, and
 * re-reads and parses it on each call. save overwrites the whole list, and unlock checks typed
 * input against the stored list.
 */
package co.veldatec.qalarm.safetynet

import android.content.Context
import org.json.JSONArray

/**
 * Persisted Safety Lock combinations, stored as JSON in shared preferences.
 */
object SafetyLockConfig {
    private const val PREFS = "qalarm_safety_lock"
    private const val KEY = "combinations"

    fun combinations(context: Context): List<Combination> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        // Unreadable JSON yields an empty list, which makes isConfigured false.
        return runCatching { PasswordRules.fromJson(JSONArray(raw)) }.getOrDefault(emptyList())
    }

    fun save(context: Context, combos: List<Combination>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, PasswordRules.toJson(combos).toString()).apply()
    }

    fun isConfigured(context: Context): Boolean = combinations(context).isNotEmpty()

    /** True when the typed input should dismiss the alarm. */
    fun unlock(context: Context, input: String): Boolean {
        val match = PasswordRules.evaluate(input, combinations(context))
        // No match, or a first match whose action is not OPEN, returns false, so the alarm is not
        // dismissed.
        return match != null && match.action == CombinationAction.OPEN
    }
}
