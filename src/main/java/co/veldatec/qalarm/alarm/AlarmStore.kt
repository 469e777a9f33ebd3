/*
 * Persists alarm records, occurrence history and a key/value meta object as three JSON files in
 * one app directory, preferring device-protected storage. Every public call is synchronized on the
 * object and rereads its file, and each write replaces the whole file. init must run before any
 * other call, or ctx() throws. Alarms come back sorted by time of day, while occurrences are
 * stored oldest first and capped at 200.
 */
package co.veldatec.qalarm.alarm

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Device-local store. Schedules, occurrences and meta persist as JSON files in app storage. */
object AlarmStore {
    /**
     * Holds the application context rather than the caller's context, and is volatile so a value
     * set on one thread is seen by the others.
     */
    @Volatile private var appCtx: Context? = null
    fun init(context: Context) { appCtx = context.applicationContext }
    private fun ctx() = appCtx ?: error("AlarmStore not initialised")

    /**
     * Prefers device-protected storage; falls back to the regular context if the
     * device-protected context can't be created.
     */
    private fun dir(): File {
        val c = ctx()
        val protectedCtx = try {
            c.createDeviceProtectedStorageContext()
        } catch (e: Throwable) {
            null
        }
        // The directory is created on demand, so each call can run before anything has been
        // written.
        val d = File((protectedCtx ?: c).filesDir, "qalarm")
        if (!d.exists()) d.mkdirs()
        return d
    }

    // --- alarms ----------------------------------------------------------------

    @Synchronized
    fun listAlarms(): List<AlarmRecord> {
        val file = File(dir(), ALARMS)
        if (!file.exists()) return emptyList()
        val arr = JSONArray(file.readText())
        val out = mutableListOf<AlarmRecord>()
        for (i in 0 until arr.length()) out.add(AlarmRecord.from(arr.getJSONObject(i)))
        // Sort key is minutes since midnight, e.g. 07:30 gives 450, and sortedBy is stable, so
        // ties keep file order.
        return out.sortedBy { it.schedule.hour * 60 + it.schedule.minute }
    }

    @Synchronized
    fun upsert(alarm: AlarmRecord): AlarmRecord {
        val all = listAlarms().toMutableList()
        val idx = all.indexOfFirst { it.id == alarm.id }
        // An existing id is replaced in place and keeps its position; a new id is appended.
        if (idx >= 0) all[idx] = alarm else all.add(alarm)
        writeAlarms(all)
        return alarm
    }

    @Synchronized
    fun delete(id: String): Boolean {
        val all = listAlarms()
        val next = all.filter { it.id != id }
        // If the size is unchanged, no record had this id, so nothing is written and false is
        // returned.
        if (next.size == all.size) return false
        writeAlarms(next)
        return true
    }

    @Synchronized
    fun get(id: String): AlarmRecord? = listAlarms().find { it.id == id }

    private fun writeAlarms(all: List<AlarmRecord>) {
        val arr = JSONArray()
        all.forEach { arr.put(it.toJson()) }
        File(dir(), ALARMS).writeText(arr.toString())
    }

    // --- occurrences -----------------------------------------------------------

    @Synchronized
    fun listOccurrences(limit: Int = 50): List<Occurrence> {
        val file = File(dir(), OCC)
        if (!file.exists()) return emptyList()
        val arr = JSONArray(file.readText())
        val out = mutableListOf<Occurrence>()
        for (i in 0 until arr.length()) out.add(Occurrence.from(arr.getJSONObject(i)))
        // The file is oldest first, so takeLast keeps the newest entries and reversed returns them
        // newest first; with 250 stored and limit 50, the last 50 are returned newest first.
        return out.takeLast(limit).reversed()
    }

    @Synchronized
    fun upsertOccurrence(occ: Occurrence): Occurrence {
        // listOccurrences returns newest first, so reversing restores file order; 500 exceeds the
        // 200 cap, so every stored entry is read.
        val all = listOccurrences(500).asReversed().toMutableList() // chronological storage
        val idx = all.indexOfFirst { it.id == occ.id }
        if (idx >= 0) all[idx] = occ else all.add(occ)
        val arr = JSONArray()
        // Only the newest 200 by position are written back, and an updated entry keeps its old
        // position.
        all.takeLast(200).forEach { arr.put(it.toJson()) }
        File(dir(), OCC).writeText(arr.toString())
        return occ
    }

    @Synchronized
    fun getOccurrence(id: String): Occurrence? = listOccurrences(200).find { it.id == id }

    // --- meta (simple key/value flags) -------------------------------------------

    @Synchronized
    fun meta(): JSONObject {
        val f = File(dir(), META)
        if (!f.exists()) return JSONObject()
        return JSONObject(f.readText())
    }

    @Synchronized
    fun putMeta(key: String, value: Any?) {
        val m = meta()
        // A null value deletes the key instead of storing a JSON null.
        if (value == null) m.remove(key) else m.put(key, value)
        File(dir(), META).writeText(m.toString())
    }

    private const val ALARMS = "alarms.json"
    private const val OCC = "occurrences.json"
    private const val META = "meta.json"
}
