/*
 * Robolectric tests that deliver the AlarmManager broadcasts the scheduler registers and follow an
 * alarm through ringing, the ringing screen, snoozing, the wake check, boot recovery, the late
 * canary and the safety net. The helpers store an alarm through the bridge and fire its
 * registration, read occurrence state back from AlarmStore, collect the event types broadcast to
 * the automations package, and open RingingActivity over a locked keyguard so its buttons can be
 * pressed by label. Robolectric only records service starts, so each test builds RingingService by
 * hand from the recorded intent whenever it needs the service's behaviour.
 */
package co.veldatec.qalarm

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.telephony.SmsManager
import android.widget.Button
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import co.veldatec.qalarm.alarm.AlarmReceiver
import co.veldatec.qalarm.alarm.AlarmStore
import co.veldatec.qalarm.alarm.CanaryReceiver
import co.veldatec.qalarm.alarm.OccurrenceMachine
import co.veldatec.qalarm.alarm.OccurrenceState
import co.veldatec.qalarm.alarm.RingingActivity
import co.veldatec.qalarm.alarm.RingingService
import co.veldatec.qalarm.alarm.WakeCheckReceiver
import co.veldatec.qalarm.automations.AlarmAutomationsContract
import co.veldatec.qalarm.automations.AlarmAutomationsFallbackReceiver
import co.veldatec.qalarm.safetynet.SafetyNetFireReceiver
import co.veldatec.qalarm.safetynet.SafetyNetWindowReceiver
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The jobs that run from AlarmManager broadcasts, delivered as the scheduler registers them. */
@RunWith(RobolectricTestRunner::class)
class FlowTest {
    private val m = bridge()
    /**
     * Shadow of the notification manager, used to read every notification the app posted.
     */
    private val nm = shadowOf(app().getSystemService(NotificationManager::class.java))

    /** Stores an alarm through the bridge, fires its FIRE broadcast and returns the occurrence id. */
    private fun ring(extra: String = "", id: String = "a1"): String {
        call { m.upsertAlarm(alarmJson(id, extra), it) }
        // The occurrence already exists after the upsert, before anything fires, so its id is read
        // first.
        val occId = AlarmStore.listOccurrences(5).first { it.alarmId == id }.id
        fire(alarmFor(AlarmReceiver::class.java, id))
        return occId
    }

    private fun state(occId: String) = AlarmStore.getOccurrence(occId)!!.state

    /**
     * Keeps only broadcasts addressed to the automations package and returns their payload types
     * in the order they were sent.
     */
    private fun events() = shadowOf(app()).broadcastIntents.filter { it.`package` == "co.veldatec.qautomate" }
        .map { org.json.JSONObject(it.getStringExtra("payload")!!).getString("type") }

    private fun screen(occId: String, wakeCheck: Boolean = false): RingingActivity {
        // Locks the keyguard so the screen is built as it would be over the lock screen.
        shadowOf(app().getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        return Robolectric.buildActivity(
            RingingActivity::class.java,
            Intent(app(), RingingActivity::class.java).putExtra("alarmId", "a1").putExtra("occurrenceId", occId)
                .putExtra("wakeCheck", wakeCheck),
        ).setup().get()
    }

    /**
     * Flattens the view tree depth-first, parent before children, so buttons and fields can be
     * found by type and text.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun click(activity: RingingActivity, label: String) {
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text == label }.performClick()
    }

    @Test
    fun fireRingsPublishesArmsTheWindowAndSchedulesTheNext() {
        call { m.setAutomationsEnabled(true, it) }
        // The safety net uses a 10-minute acknowledgement window.
        val occId = ring(""","safetyNet":{"enabled":true,"windowMinutes":10}""")
        assertEquals(OccurrenceState.ringing, state(occId))
        // Parsing throws unless firstRingAt was set to an ISO instant, so this line itself is the
        // assertion.
        Instant.parse(AlarmStore.getOccurrence(occId)!!.firstRingAt)
        assertNull(AlarmStore.get("a1")!!.sound.uri)
        val start = shadowOf(app()).nextStartedService
        assertEquals(RingingService::class.java.name, start.component!!.className)
        assertEquals(occId, start.getStringExtra("occurrenceId"))
        // Starting the recorded intent by hand makes the service post its foreground notification.
        val service = Robolectric.buildService(RingingService::class.java, start).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("qalarm_ringing", shown.channelId)
        assertEquals(app().getString(R.string.ringing_channel_name), app().getSystemService(NotificationManager::class.java).getNotificationChannel("qalarm_ringing").name)
        assertEquals(RingingActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
        assertEquals(listOf("alarm.ringing"), events())
        val window = alarmFor(SafetyNetWindowReceiver::class.java, occId)!!.triggerAtMs
        // The window closes 10 minutes (600,000 ms) after ringing; the range allows up to 10 s of
        // test time.
        assertTrue(window - System.currentTimeMillis() in 590_000L..600_000L)
        assertTrue(alarmFor(AlarmReceiver::class.java, "a1")!!.triggerAtMs > System.currentTimeMillis())
        // The registration keyed by the occurrence id rings again while the occurrence is still
        // ringing. After the occurrence is moved to dismissed in the store, the same registration
        // starts no service.
        fire(alarmFor(AlarmReceiver::class.java, occId))
        assertEquals(RingingService::class.java.name, shadowOf(app()).nextStartedService.component!!.className)
        AlarmStore.upsertOccurrence(OccurrenceMachine.transition(AlarmStore.getOccurrence(occId)!!, OccurrenceState.dismissed))
        fire(alarmFor(AlarmReceiver::class.java, occId))
        assertNull(shadowOf(app()).nextStartedService)
    }

    @Test
    fun ringingOutlivesALostTorchAndTimesOutWithoutItsOccurrence() {
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Gives the fake device one camera with a flash, so the flash option has a torch to drive.
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        val cameras = shadowOf(app().getSystemService(CameraManager::class.java))
        cameras.addCamera("0", flash)
        ring(""","sound":{"flashCamera":true}""")
        val service = Robolectric.buildService(RingingService::class.java, shadowOf(app()).nextStartedService).create().startCommand(0, 1).get()
        // The torch and the occurrence file both disappear mid-ring. After ten minutes of
        // main-looper time the service has still stopped itself.
        cameras.removeCamera("0")
        File(app().createDeviceProtectedStorageContext().filesDir, "qalarm/occurrences.json").delete()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun ringingScreenDismissesOnlyThroughItsChallenge() {
        call { m.setAutomationsEnabled(true, it) }
        // A QR challenge with the accessible code WAKE.
        val occId = ring(""","challenge":"qr","challengeConfig":{"accessibleCode":"WAKE"}""")
        val activity = screen(occId)
        val input = views(activity.window.decorView).filterIsInstance<EditText>().single()
        // A wrong code leaves the alarm ringing, while "wake" is accepted against "WAKE".
        input.setText("nope")
        click(activity, "Confirm code")
        assertEquals(OccurrenceState.ringing, state(occId))
        input.setText("wake")
        click(activity, "Confirm code")
        // Passing the challenge lands directly in wake_check_passed, publishing dismissed and then
        // acknowledged, and the screen closes.
        assertEquals(OccurrenceState.wake_check_passed, state(occId))
        assertTrue(activity.isFinishing)
        assertEquals(listOf("alarm.ringing", "alarm.dismissed", "alarm.acknowledged"), events())
    }

    @Test
    fun ringingScreenSnoozes() {
        call { m.setAutomationsEnabled(true, it) }
        val occId = ring()
        click(screen(occId), "Snooze")
        assertEquals(OccurrenceState.snoozed, state(occId))
        // A reschedule, such as the canary's, keeps the pending snooze.
        app().sendBroadcast(Intent(app(), CanaryReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        val wait = alarmFor(AlarmReceiver::class.java, occId)!!.triggerAtMs - System.currentTimeMillis()
        // The snooze registration is still due between 8 and 9 minutes from now.
        assertTrue("$wait", wait in 8 * 60_000L..9 * 60_000L)
        assertEquals("alarm.snoozed", events().last())
    }

    @Test
    fun occurrencesSnoozeAndDismissThroughTheBridge() {
        val occId = ring()
        assertEquals("snoozed", map(call { m.snoozeOccurrence(occId, it) })["state"])
        // Snoozing an occurrence that is already snoozed is refused.
        assertEquals("rejected:snooze_failed", call { m.snoozeOccurrence(occId, it) })
        // Firing the snooze registration brings the occurrence back to ringing.
        fire(alarmFor(AlarmReceiver::class.java, occId))
        assertEquals(OccurrenceState.ringing, state(occId))
        // completeChallenge dismisses the occurrence with the challenge name as its history note.
        // A second dismiss still answers dismissed, and an unknown id is rejected as missing.
        assertEquals("dismissed", map(call { m.completeChallenge(occId, "maths", it) })["state"])
        assertEquals("maths", AlarmStore.getOccurrence(occId)!!.history.last().getString("note"))
        assertEquals("dismissed", map(call { m.dismissOccurrence(occId, "button", it) })["state"])
        assertEquals("dismissed", map(list(call { m.listOccurrences(10, it) }).first { map(it)["id"] == occId })["state"])
        assertEquals("rejected:missing", call { m.dismissOccurrence("nope", "button", it) })
    }

    @Test
    fun wakeCheckFollowsTheDismissAndAFailurePublishes() {
        call { m.setAutomationsEnabled(true, it) }
        val occId = ring(""","wakeCheckMinutes":5""")
        click(screen(occId), "Dismiss alarm")
        assertEquals(OccurrenceState.dismissed, state(occId))
        // The wake-check registration is keyed by the occurrence and fires after the dismiss.
        fire(alarmFor(WakeCheckReceiver::class.java, occId))
        // Drains the recorded service starts and keeps the last one, which is the wake check's.
        val start = generateSequence { shadowOf(app()).nextStartedService }.last()
        assertEquals(true, start.getBooleanExtra("wakeCheck", false))
        val service = Robolectric.buildService(RingingService::class.java, start).create().startCommand(0, 1).get()
        assertEquals("Wake check: Work a1", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        // Answering no marks the occurrence missed and publishes alarm.wake_check_failed.
        assertEquals("missed", map(call { m.answerWakeCheck(occId, false, it) })["state"])
        assertEquals("alarm.wake_check_failed", events().last())
    }

    @Test
    fun lateCanaryWarnsThatAlarmsCouldNotFire() {
        // The boot broadcast registers the canary.
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // Marks the canary as due two minutes ago. Firing it posts one warning, and the
        // reliability status reports it at least 120,000 ms late.
        AlarmStore.putMeta("canaryExpectedAt", System.currentTimeMillis() - 120_000L)
        fire(alarmFor(CanaryReceiver::class.java))
        val text = nm.allNotifications.single().extras.getString("android.text")!!
        assertTrue(text, text.startsWith("Silent check was 12"))
        assertTrue((map(call { m.getReliabilityStatus(it) })["canaryLateMs"] as Double) >= 120_000)
    }

    @Test
    fun bootMarksMissedOccurrencesAndReschedules() {
        call { m.setAutomationsEnabled(true, it) }
        call { m.upsertAlarm(alarmJson("a1"), it) }
        val past = Instant.now().minusSeconds(3600).toString()
        // Stores an occurrence due an hour ago that never fired. Boot marks it could_not_fire,
        // publishes that, records it in the status, and re-registers both the alarm and the
        // canary.
        AlarmStore.upsertOccurrence(OccurrenceMachine.create("a1", past))
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // The occurrence id is the alarm id and the due time joined by a colon.
        assertEquals(OccurrenceState.could_not_fire, state("a1:$past"))
        assertEquals("alarm.could_not_fire", events().last())
        assertNotNull(map(call { m.getReliabilityStatus(it) })["lastCouldNotFire"])
        assertNotNull(alarmFor(AlarmReceiver::class.java, "a1"))
        assertNotNull(alarmFor(CanaryReceiver::class.java))
    }

    @Test
    fun safetyNetCountsDownThenTextsPostsAndReRings() {
        // A local HTTP server on a free port records the webhook body and answers 204 with no
        // body.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        var posted = ""
        server.createContext("/hook") { ex ->
            posted = ex.requestBody.readBytes().decodeToString()
            ex.sendResponseHeaders(204, -1); ex.close()
        }
        server.start()
        try {
            // Uses a one-minute window, a 5 s countdown, one SMS number on subscription 1 and the
            // webhook.
            val occId = ring(""","safetyNet":{"enabled":true,"windowMinutes":1,"countdownSeconds":5,
                "smsNumbers":["+27820000001"],"subscriptionId":1,"httpEnabled":true,"httpUrl":"http://localhost:${server.address.port}/hook"}""")
            // The end of the window marks the occurrence missed and posts a countdown notification
            // with a single Cancel action.
            fire(alarmFor(SafetyNetWindowReceiver::class.java, occId))
            assertEquals(OccurrenceState.missed, state(occId))
            val countdown = nm.allNotifications.single()
            assertEquals("Cancel", countdown.actions.single().title)
            fire(alarmFor(SafetyNetFireReceiver::class.java, occId))
            // The fire step places no call, sends the SMS, posts the label to the webhook, and
            // posts a notice.
            assertTrue(generateSequence { shadowOf(app()).nextStartedActivity }.none { it.action == Intent.ACTION_CALL })
            assertEquals("+27820000001", shadowOf(app().getSystemService(SmsManager::class.java).createForSubscriptionId(1)).lastSentTextMessageParams.destinationAddress)
            assertTrue(posted, posted.contains("\"alarm\":\"Work a1\""))
            assertTrue(nm.allNotifications.any { it.extras.getString("android.text") == "Work a1 was not acknowledged" })
            // A re-ring is registered within a second, and firing it starts the ringing service
            // again.
            assertTrue(alarmFor(AlarmReceiver::class.java, occId)!!.triggerAtMs <= System.currentTimeMillis() + 1000)
            fire(alarmFor(AlarmReceiver::class.java, occId))
            assertEquals(RingingService::class.java.name, shadowOf(app()).nextStartedService.component!!.className)
            // The test SMS through the bridge resolves true.
            assertEquals(true, call { m.sendTestSms("+27820000002", 1, it) })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun limitedLatenessCountsFromTheWindowsEnd() {
        val policy = ""","safetyNet":{"enabled":true,"windowMinutes":10,"latePolicy":"run_if_under_x","lateMaxMinutes":5}"""
        // The first ring was ten minutes ago, so the window ends on time; twenty minutes ago is too late.
        for ((id, ago, after) in listOf(Triple("a1", 600L, OccurrenceState.missed), Triple("a2", 1200L, OccurrenceState.ringing))) {
            // Backdates firstRingAt before the window broadcast. At 600 s ago the window ends now,
            // 0 minutes late against a limit of 5, so the occurrence becomes missed. At 1200 s ago
            // the window ended 10 minutes ago, beyond 5, so it stays ringing.
            val occId = ring(policy, id)
            AlarmStore.upsertOccurrence(AlarmStore.getOccurrence(occId)!!.copy(firstRingAt = Instant.now().minusSeconds(ago).toString()))
            fire(alarmFor(SafetyNetWindowReceiver::class.java, occId))
            assertEquals(after, state(occId))
        }
    }

    @Test
    fun cancelledCountdownSendsNothing() {
        val occId = ring(""","safetyNet":{"enabled":true,"smsNumbers":["+27820000001"]}""")
        fire(alarmFor(SafetyNetWindowReceiver::class.java, occId))
        // Pressing Cancel on the countdown clears every notification, and the later fire sends no
        // SMS.
        nm.allNotifications.single().actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, nm.allNotifications.size)
        fire(alarmFor(SafetyNetFireReceiver::class.java, occId))
        assertNull(shadowOf(app().getSystemService(SmsManager::class.java).createForSubscriptionId(1)).lastSentTextMessageParams)
    }

    @Test
    fun eventReceiptCancelsTheFallbackAndItsAbsenceStartsTheCountdown() {
        call { m.setAutomationsEnabled(true, it) }
        val safety = ""","safetyNet":{"enabled":true}"""
        val occId = ring(safety)
        // The end of the window publishes not_acknowledged and registers a fallback timer for the
        // companion's receipt.
        fire(alarmFor(SafetyNetWindowReceiver::class.java, occId))
        assertEquals("alarm.not_acknowledged", events().last())
        assertNotNull(alarmFor(AlarmAutomationsFallbackReceiver::class.java, occId))
        // A receipt sent to this package cancels the timer and is recorded in meta, and no
        // countdown notification is posted.
        app().sendBroadcast(Intent(AlarmAutomationsContract.ACTION_ALARM_EVENT_RECEIPT).setPackage(app().packageName)
            .putExtra("occurrenceId", occId))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(alarmFor(AlarmAutomationsFallbackReceiver::class.java, occId))
        assertTrue(AlarmStore.meta().has("automationsReceipt:$occId"))
        assertEquals(0, nm.allNotifications.size)

        val next = ring(safety, "a2")
        fire(alarmFor(SafetyNetWindowReceiver::class.java, next))
        // With no receipt, firing the timer records no_qautomate_receipt as the reason and starts
        // the safety countdown.
        fire(alarmFor(AlarmAutomationsFallbackReceiver::class.java, next))
        assertTrue(AlarmStore.meta().getString("automationsFallback:$next").contains("no_qautomate_receipt"))
        assertTrue(AlarmStore.meta().has("safetyCountdown:$next"))
    }
}
