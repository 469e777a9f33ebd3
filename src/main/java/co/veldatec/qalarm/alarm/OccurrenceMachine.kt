/*
 * Defines which occurrence state changes are legal and applies them without mutation.
 * canTransition looks a move up in the allowed table, transition checks that table and returns a
 * copy with the new state, an appended history entry and updated counters, and create builds the
 * starting scheduled occurrence.
 */
package co.veldatec.qalarm.alarm

import java.time.Instant

import org.json.JSONObject

/**
 * Pure, framework-free transition table for occurrence states.
 */
object OccurrenceMachine {
    /**
     * wake_check_passed, missed, skipped and could_not_fire map to empty sets, so nothing leaves
     * them, while snoozed and timed_out may go back to ringing.
     */
    private val allowed: Map<OccurrenceState, Set<OccurrenceState>> = mapOf(
        OccurrenceState.scheduled to setOf(
            OccurrenceState.pre_alarm, OccurrenceState.ringing, OccurrenceState.skipped,
            OccurrenceState.paused, OccurrenceState.could_not_fire, OccurrenceState.missed,
        ),
        OccurrenceState.pre_alarm to setOf(
            OccurrenceState.ringing, OccurrenceState.skipped, OccurrenceState.could_not_fire,
            OccurrenceState.missed,
        ),
        OccurrenceState.ringing to setOf(
            OccurrenceState.snoozed, OccurrenceState.dismissed, OccurrenceState.timed_out,
            OccurrenceState.missed, OccurrenceState.could_not_fire,
        ),
        OccurrenceState.snoozed to setOf(
            OccurrenceState.ringing, OccurrenceState.dismissed, OccurrenceState.missed,
            OccurrenceState.timed_out, OccurrenceState.could_not_fire,
        ),
        OccurrenceState.dismissed to setOf(
            OccurrenceState.wake_check_passed, OccurrenceState.wake_check_failed,
        ),
        OccurrenceState.wake_check_passed to emptySet(),
        OccurrenceState.wake_check_failed to setOf(OccurrenceState.missed),
        OccurrenceState.timed_out to setOf(OccurrenceState.ringing, OccurrenceState.dismissed, OccurrenceState.missed),
        OccurrenceState.missed to emptySet(),
        OccurrenceState.skipped to emptySet(),
        OccurrenceState.paused to setOf(OccurrenceState.scheduled),
        OccurrenceState.could_not_fire to emptySet(),
    )

    /**
     * Also false when from equals to, since no state lists itself, so re-entering the current
     * state is rejected.
     */
    fun canTransition(from: OccurrenceState, to: OccurrenceState): Boolean =
        allowed[from]?.contains(to) == true

    /**
     * Returns a new Occurrence in state [to], appending a history entry. Throws on an
     * illegal transition. Counts ringCount/snoozeCount.
     */
    fun transition(
        occ: Occurrence,
        to: OccurrenceState,
        at: String = Instant.now().toString(),
        note: String? = null,
    ): Occurrence {
        require(canTransition(occ.state, to)) { "Illegal occurrence transition ${occ.state} → $to" }
        // Each entry records at, the target state name and note; putting a null note removes that
        // key, so the entry then has no note field.
        val hist = occ.history + JSONObject().put("at", at).put("state", to.name).put("note", note)
        // ringCount rises on every entry into ringing, including re-rings from snoozed or
        // timed_out, and firstRingAt is only set once. For example,
        // scheduled→ringing→snoozed→ringing gives ringCount 2, snoozeCount 1 and firstRingAt set
        // to the first ring's time.
        return occ.copy(
            state = to,
            history = hist,
            ringCount = occ.ringCount + (if (to == OccurrenceState.ringing) 1 else 0),
            snoozeCount = occ.snoozeCount + (if (to == OccurrenceState.snoozed) 1 else 0),
            firstRingAt = occ.firstRingAt ?: (if (to == OccurrenceState.ringing) at else null),
        )
    }

    /** A fresh occurrence in the scheduled state. */
    fun create(alarmId: String, scheduledAt: String, id: String = "$alarmId:$scheduledAt"): Occurrence =
        Occurrence(
            id = id,
            alarmId = alarmId,
            scheduledAt = scheduledAt,
            state = OccurrenceState.scheduled,
            history = listOf(JSONObject().put("at", scheduledAt).put("state", "scheduled")),
        )
}
