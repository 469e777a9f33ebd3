/*
 * Shows the ringing screen for one alarm occurrence over the lock screen, or a later wake check
 * for the same occurrence. onCreate reads the ids from the intent and loads the alarm record. It
 * then builds a view column in code and wires one dismissal challenge, chosen by the alarm's
 * challenge field. Button, sensor and NFC callbacks all end in dismiss, snooze or answerWakeCheck.
 * Those methods move the stored occurrence through OccurrenceMachine, stop RingingService,
 * schedule follow-ups, publish events and finish. One main-thread Handler drives both the sunrise
 * fade and the memory flashes, and onDestroy clears it together with the sensor listener.
 */
package co.veldatec.qalarm.alarm

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity

import co.veldatec.qalarm.automations.AlarmEventPublisher
import co.veldatec.qalarm.safetynet.SafetyNetExecutor

import java.time.Instant

import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Implements the sensor and NFC reader callbacks itself, so it passes this when registering for
 * the accelerometer, the step detector and reader mode.
 */
class RingingActivity : ComponentActivity(), SensorEventListener, NfcAdapter.ReaderCallback {

    /**
     * Filled from intent extras in onCreate. The alarm stays null when the id is missing or the
     * store has no such record, and each later path checks for that.
     */
    private var alarmId: String? = null
    private var occId: String? = null
    private var alarm: AlarmRecord? = null
    /**
     * When true, the screen shows only two answer buttons: no challenge, no snooze button and no
     * sunrise fade.
     */
    private var wakeCheck: Boolean = false

    private var sensorManager: SensorManager? = null
    private var shakeCount = 0
    /**
     * addShake sets this to 12 before any shake can be counted.
     */
    private var shakeNeeded = 15
    /**
     * Wall-clock millis of the last counted shake, used for the 350 ms spacing in onSensorChanged.
     */
    private var lastShake = 0L
    /**
     * Shared by the step detector and the accelerometer fallback, so both add to the same total.
     */
    private var stepCount = 0
    private var stepNeeded = 20
    private var shakeCounterView: TextView? = null
    private var stepCounterView: TextView? = null
    private var rootView: View? = null
    /**
     * Counts 500 ms ticks of the sunrise fade; 60 ticks reach full colour.
     */
    private var sunriseTick = 0

    private var mathAnswer = 0
    private var phrase = "I am awake"
    /**
     * Kept uppercase. An empty value makes onTagDiscovered accept any tag.
     */
    private var expectedNfcId: String = ""
    /**
     * Typed fallback code for the qr, nfc, photo and memory challenges.
     */
    private var accessibleCode: String = "QALARM"
    private var memorySequence: List<Int> = emptyList()
    private var memoryInput: MutableList<Int> = mutableListOf()
    private var memoryButtons: List<Button> = emptyList()
    /**
     * Also true when the alarm is null, because only an explicit false in the record turns
     * blocking off.
     */
    private var blockVolumeSnooze = true
    private var nfcAdapter: NfcAdapter? = null

    /**
     * Also carries the memory flash runnables, so removing its callbacks stops both animations.
     */
    private val sunriseHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlarmStore.init(this)
        // Lets the activity show and wake the display while the device is locked; the keyguard
        // request below asks the system to dismiss the lock where supported.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
                .requestDismissKeyguard(this, null)
        }
        // Keeps the screen on for as long as this window is visible.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        )

        alarmId = intent.getStringExtra("alarmId")
        occId = intent.getStringExtra("occurrenceId")
        wakeCheck = intent.getBooleanExtra(RingingService.EXTRA_WAKE_CHECK, false)
        alarm = alarmId?.let { AlarmStore.get(it) }
        // A null alarm or a null field gives true here, because only false compares equal to
        // false.
        blockVolumeSnooze = alarm?.blockVolumeSnooze != false

        val cfg = alarm?.challengeConfig
        // A blank or missing config value falls back to "QALARM" through ifBlank and the elvis.
        accessibleCode = cfg?.optString("accessibleCode")?.ifBlank { null } ?: "QALARM"
        expectedNfcId = cfg?.optString("nfcTagId")?.uppercase().orEmpty()
        // Clamped to 5..200, so 500 becomes 200 and 2 becomes 5. With no config, the target stays
        // 20.
        stepNeeded = cfg?.optInt("stepTarget", 20)?.coerceIn(5, 200) ?: 20

        val scroll = ScrollView(this)
        rootView = scroll
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 96, 48, 96)
            setBackgroundColor(0xFF0B1220.toInt())
        }
        scroll.addView(col)

        val title = TextView(this).apply {
            text = if (wakeCheck) "Still awake?" else (alarm?.label ?: "Alarm")
            textSize = 32f
            setTextColor(0xFFF1F5F9.toInt())
            contentDescription = text
        }
        col.addView(title)
        val kind = TextView(this).apply {
            text = if (wakeCheck) "Confirm you are up, or the alarm counts as not acknowledged."
                   else "Dismiss challenge or snooze. Volume buttons do not snooze."
            textSize = 16f
            setTextColor(0xFF94A3B8.toInt())
            setPadding(0, 24, 0, 48)
            contentDescription = text
        }
        col.addView(kind)

        if (wakeCheck) {
            col.addView(actionButton("I'm still up") { answerWakeCheck(true) })
            col.addView(actionButton("I fell back asleep") { answerWakeCheck(false) })
        } else {
            // A null alarm or an unknown challenge name gets a plain dismiss button.
            when (alarm?.challenge) {
                "shake" -> addShake(col)
                "steps" -> addSteps(col)
                "maths" -> addMaths(col)
                "typing" -> addTyping(col)
                "qr" -> addQr(col)
                "nfc" -> addNfc(col)
                "photo" -> addPhoto(col)
                "memory" -> addMemory(col)
                else -> col.addView(actionButton("Dismiss alarm") { dismiss("button") })
            }
            // Added under every challenge as a one-tap way out.
            col.addView(actionButton("Accessible dismiss (long confirm)") { dismiss("accessible") })

            // The button appears only while snoozes remain. For example, snoozeMax 3 with 3
            // already used hides it. snooze() checks the limit again when tapped.
            val snoozeMax = alarm?.snoozeMax ?: 3
            val used = occId?.let { AlarmStore.getOccurrence(it) }?.snoozeCount ?: 0
            if (snoozeMax - used > 0) {
                col.addView(actionButton("Snooze") { snooze() })
            }
        }

        setContentView(scroll)

        // Runs if either the bedtime setting or the alarm's flashScreen flag is on, but never
        // during a wake check.
        val sunriseOn = BedtimeStore.settings(this).sunrise || alarm?.sound?.flashScreen == true
        if (sunriseOn && !wakeCheck) startSunrise()
    }

    override fun onResume() {
        super.onResume()
        // Reader mode is turned on only for the nfc challenge and only while resumed. onPause
        // turns it off again.
        if (alarm?.challenge == "nfc") {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this)
            nfcAdapter?.enableReaderMode(
                this,
                this,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
                    NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                null,
            )
        }
    }

    override fun onPause() {
        nfcAdapter?.disableReaderMode(this)
        super.onPause()
    }

    /**
     * Reader callbacks arrive off the main thread, which is why the check and the dismiss run
     * through runOnUiThread.
     */
    override fun onTagDiscovered(tag: Tag?) {
        if (tag == null) return
        // Turns the tag id bytes into uppercase hex pairs, so bytes 0x04, 0xA1 become "04A1".
        val id = tag.id.joinToString("") { "%02X".format(it) }
        runOnUiThread {
            // A tag is accepted in three cases: no expected id is saved, the full id matches, or
            // the last four hex characters match.
            if (expectedNfcId.isBlank() ||
                id.equals(expectedNfcId, ignoreCase = true) ||
                id.takeLast(4).equals(expectedNfcId.takeLast(4), ignoreCase = true)) {
                dismiss("nfc")
            }
        }
    }

    private fun startSunrise() {
        sunriseTick = 0
        sunriseHandler.post(object : Runnable {
            override fun run() {
                sunriseTick++
                val t = (sunriseTick / 60f).coerceIn(0f, 1f) // ~30s
                // Each channel moves linearly from the base navy toward orange. At tick 30, t =
                // 0.5, giving r = 11 + 238 × 0.5 = 130, g = 66 and b = 27.
                val r = (0x0B + (0xF9 - 0x0B) * t).toInt()
                val g = (0x12 + (0x73 - 0x12) * t).toInt()
                val b = (0x20 + (0x16 - 0x20) * t).toInt()
                rootView?.background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(0xFF000000.toInt() or (r shl 16) or (g shl 8) or b, 0xFF0B1220.toInt()),
                )
                // Stops posting once t reaches 1, which is tick 60, about 30 s in.
                if (t < 1f) sunriseHandler.postDelayed(this, 500)
            }
        })
    }

    private fun addMaths(col: LinearLayout) {
        // The upper bounds are exclusive, so a is 6..19, b is 2..11 and the answer is 8..30.
        val a = Random.nextInt(6, 20)
        val b = Random.nextInt(2, 12)
        mathAnswer = a + b
        col.addView(label("What is $a + $b?", "Maths challenge: what is $a plus $b?"))
        val input = numberInput("Answer")
        col.addView(input)
        col.addView(actionButton("Check answer") {
            // Compares the exact digits after trimming, so "08" does not match 8.
            if (input.text.toString().trim() == mathAnswer.toString()) dismiss("maths")
            else input.error = "Try again"
        })
    }

    private fun addTyping(col: LinearLayout) {
        phrase = listOf("I am awake", "Good morning", "Ready for the day").random()
        col.addView(label("Type: $phrase", "Typing challenge: type the phrase $phrase"))
        val input = textInput("Phrase")
        col.addView(input)
        col.addView(actionButton("Check phrase") {
            // Case is ignored and outer spaces are trimmed, but inner spacing must match the
            // phrase.
            if (input.text.toString().trim().equals(phrase, ignoreCase = true)) dismiss("typing")
            else input.error = "Try again"
        })
    }

    private fun addShake(col: LinearLayout) {
        shakeNeeded = 12
        shakeCounterView = label("Shake the phone: 0 / $shakeNeeded", "Shake challenge. Progress zero of $shakeNeeded")
        col.addView(shakeCounterView!!)
        col.addView(hint("Accessible alternative: tap Accessible dismiss if shaking is hard."))
        // Each counted shake is handled in the accelerometer branch of onSensorChanged.
        sensorManager = getSystemService(SensorManager::class.java)
        sensorManager?.registerListener(
            this,
            sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_UI,
        )
    }

    private fun addQr(col: LinearLayout) {
        col.addView(label("Scan your wake-up QR/barcode, or type \"$accessibleCode\".",
            "QR challenge. Accessible alternative: type the code $accessibleCode"))
        val input = textInput("Code")
        col.addView(input)
        col.addView(actionButton("Confirm code") {
            if (input.text.toString().trim().equals(accessibleCode, ignoreCase = true)) dismiss("qr")
            else input.error = "Wrong code"
        })
    }

    private fun addNfc(col: LinearLayout) {
        col.addView(label("Tap your NFC wake-up tag.", "NFC challenge. Hold your registered tag to the phone."))
        // With no saved id, the hint says any tag is accepted, matching the check in
        // onTagDiscovered.
        if (expectedNfcId.isBlank()) {
            col.addView(hint("No tag id saved yet — any NFC tag works this time. Save a tag id in the editor next."))
        } else {
            col.addView(hint("Looking for tag ending …${expectedNfcId.takeLast(4)}"))
        }
        col.addView(hint("Accessible alternative: type code \"$accessibleCode\"."))
        val input = textInput("Code")
        col.addView(input)
        col.addView(actionButton("Confirm code") {
            if (input.text.toString().trim().equals(accessibleCode, ignoreCase = true)) dismiss("nfc_code")
            else input.error = "Wrong code"
        })
    }

    private fun addPhoto(col: LinearLayout) {
        col.addView(label("Photo match: take a photo of your wake-up place, then confirm.",
            "Photo challenge. Accessible alternative uses a typed code."))
        col.addView(hint("Camera matching is confirm-and-code for now (no on-device place ML). Type \"$accessibleCode\" or confirm after camera."))
        col.addView(actionButton("Open camera") {
            // runCatching absorbs the failure when no app handles the capture intent. The confirm
            // button below dismisses whether or not a photo was taken.
            runCatching { startActivity(Intent("android.media.action.IMAGE_CAPTURE")) }
        })
        col.addView(actionButton("I photographed the place") { dismiss("photo") })
        val input = textInput("Code")
        col.addView(input)
        col.addView(actionButton("Confirm code") {
            if (input.text.toString().trim().equals(accessibleCode, ignoreCase = true)) dismiss("photo_code")
            else input.error = "Wrong code"
        })
    }

    private fun addSteps(col: LinearLayout) {
        stepCounterView = label("Walk $stepNeeded steps: 0 / $stepNeeded", "Steps challenge. Progress zero of $stepNeeded")
        col.addView(stepCounterView!!)
        col.addView(hint("Uses the step detector when available, otherwise a step-like shake heuristic."))
        sensorManager = getSystemService(SensorManager::class.java)
        // The hardware step detector is used when present. Otherwise accelerometer peaks are
        // counted as steps in onSensorChanged.
        val stepSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
        if (stepSensor != null) {
            sensorManager?.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_UI)
        } else {
            sensorManager?.registerListener(
                this,
                sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI,
            )
        }
        col.addView(actionButton("Accessible: count done") { dismiss("steps_accessible") })
    }

    private fun addMemory(col: LinearLayout) {
        // Sequence length comes from config, clamped to 3..6, with 4 as the default.
        val len = alarm?.challengeConfig?.optInt("memoryLength", 4)?.coerceIn(3, 6) ?: 4
        // Each entry indexes the four colour buttons, and repeats are allowed.
        memorySequence = List(len) { Random.nextInt(0, 4) }
        memoryInput.clear()
        col.addView(label("Memory: watch the flash, then tap the colours in order.", "Memory challenge"))
        val colors = listOf("Red", "Amber", "Green", "Blue")
        val bg = listOf(0xFFEF4444.toInt(), 0xFFF59E0B.toInt(), 0xFF22C55E.toInt(), 0xFF3B82F6.toInt())
        memoryButtons = colors.indices.map { i ->
            actionButton(colors[i]) {
                memoryInput.add(i)
                // The input is compared only once it has the full sequence length. A wrong entry
                // is not caught early; a full-length mismatch clears the input and replays the
                // flash.
                if (memoryInput.size == memorySequence.size) {
                    if (memoryInput == memorySequence) dismiss("memory")
                    else { memoryInput.clear(); flashSequence() }
                }
            }.also { it.setBackgroundColor(bg[i]); col.addView(it) }
        }
        col.addView(actionButton("Replay sequence") { flashSequence() })
        // Posted so the first flash runs after the column is attached and laid out.
        col.post { flashSequence() }
        col.addView(hint("Accessible alternative: type \"$accessibleCode\"."))
        val input = textInput("Code")
        col.addView(input)
        col.addView(actionButton("Confirm code") {
            if (input.text.toString().trim().equals(accessibleCode, ignoreCase = true)) dismiss("memory_code")
            else input.error = "Wrong code"
        })
    }

    private fun flashSequence() {
        // All buttons dim first. Entry k lights at 400 + 800k ms and dims 550 ms later. For length
        // 4, lights come at 400, 1200, 2000 and 2800, and all buttons return to full alpha at
        // 3600.
        memoryButtons.forEach { it.alpha = 0.35f }
        var delay = 400L
        memorySequence.forEach { idx ->
            sunriseHandler.postDelayed({
                memoryButtons.forEachIndexed { i, b -> b.alpha = if (i == idx) 1f else 0.35f }
            }, delay)
            sunriseHandler.postDelayed({ memoryButtons.forEach { it.alpha = 0.35f } }, delay + 550)
            delay += 800
        }
        // Fires after the last step, so the buttons become fully visible for input.
        sunriseHandler.postDelayed({ memoryButtons.forEach { it.alpha = 1f } }, delay)
    }

    private fun label(text: String, a11y: String = text) = TextView(this).apply {
        this.text = text
        textSize = 20f
        setTextColor(0xFFF97316.toInt())
        contentDescription = a11y
    }

    private fun hint(text: String) = TextView(this).apply {
        this.text = text
        textSize = 14f
        setTextColor(0xFF94A3B8.toInt())
        setPadding(0, 12, 0, 12)
        contentDescription = text
    }

    private fun textInput(hint: String) = EditText(this).apply {
        this.hint = hint
        setTextColor(0xFFF1F5F9.toInt())
        contentDescription = hint
    }

    private fun numberInput(hint: String) = textInput(hint).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
    }

    private fun actionButton(label: String, onClick: () -> Unit): Button =
        Button(this).apply {
            text = label
            contentDescription = label
            // 48 dp converted to pixels; at density 2.0 this is 96 px.
            minimumHeight = (48 * resources.displayMetrics.density).toInt()
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = 24 }
        }

    private fun dismiss(method: String) {
        // A challenge that keeps counting after its target dismisses only once.
        if (isFinishing) return
        // Needs a stored occurrence. Without one, the method returns before stopping the ring or
        // finishing.
        var occr = occId?.let { AlarmStore.getOccurrence(it) } ?: return
        // Only ringing, snoozed or timed_out occurrences move to dismissed. From any other state
        // the record is left as is, but the steps below still run.
        if (occr.state == OccurrenceState.ringing || occr.state == OccurrenceState.snoozed ||
            occr.state == OccurrenceState.timed_out) {
            occr = OccurrenceMachine.transition(occr, OccurrenceState.dismissed, note = method)
            AlarmStore.upsertOccurrence(occr)
            SafetyNetExecutor.cancel(this, occr.id)
            AlarmEventPublisher.cancelReceiptTimeout(this, occr.id)
        }
        RingingService.stop(this)
        val a = alarm
        val wmin = a?.wakeCheckMinutes
        // With a positive wake-check delay, a check is scheduled. Otherwise a freshly dismissed
        // occurrence goes straight to wake_check_passed.
        if (a != null && wmin != null && wmin > 0) {
            AlarmScheduler.scheduleWakeCheck(this, a, occr, wmin)
        } else if (occr.state == OccurrenceState.dismissed) {
            val done = OccurrenceMachine.transition(occr, OccurrenceState.wake_check_passed, note = "no wake check")
            AlarmStore.upsertOccurrence(done)
        }
        if (a != null) {
            // Both events carry the dismissal method, such as "nfc" or "accessible".
            AlarmEventPublisher.publish(this, "alarm.dismissed", a, occr, mapOf("method" to method))
            AlarmEventPublisher.publish(this, "alarm.acknowledged", a, occr, mapOf("method" to method))
            // Clears skipNext and stamps updatedAt, then stores the record before the next ring is
            // scheduled from it.
            val updated = a.copy(skipNext = false, updatedAt = Instant.now().toString())
            AlarmStore.upsert(updated)
            AlarmScheduler.scheduleNext(this, updated)
        }
        finish()
    }

    private fun snooze() {
        val a = alarm ?: return
        val occr0 = occId?.let { AlarmStore.getOccurrence(it) } ?: return
        // Re-checks the limit, since the button's visibility was decided when the screen was
        // built.
        if (occr0.snoozeCount >= a.snoozeMax) return
        val occr = OccurrenceMachine.transition(occr0, OccurrenceState.snoozed)
        AlarmStore.upsertOccurrence(occr)
        // With decreasing snooze, the delay shrinks as snoozeCount grows and never goes below 1.
        // For example, snoozeMinutes 9 with snoozeCount 3 after the transition gives 7 minutes.
        val mins = if (a.decreasingSnooze)
            (a.snoozeMinutes - occr.snoozeCount + 1).coerceAtLeast(1) else a.snoozeMinutes
        RingingService.stop(this)
        AlarmScheduler.scheduleSnooze(this, a, occr, mins)
        AlarmEventPublisher.publish(this, "alarm.snoozed", a, occr)
        finish()
    }

    private fun answerWakeCheck(ok: Boolean) {
        val occr = occId?.let { AlarmStore.getOccurrence(it) } ?: return
        val a = alarm
        // Only acts on a dismissed occurrence. In any other state it just stops the ring and
        // finishes.
        if (occr.state == OccurrenceState.dismissed) {
            val next = OccurrenceMachine.transition(
                occr,
                if (ok) OccurrenceState.wake_check_passed else OccurrenceState.wake_check_failed,
            )
            AlarmStore.upsertOccurrence(next)
            if (!ok) {
                // A failed check is stored twice: first as wake_check_failed, then as missed with
                // a note.
                val missed = OccurrenceMachine.transition(next, OccurrenceState.missed, note = "wake check failed")
                AlarmStore.upsertOccurrence(missed)
                if (a != null) AlarmEventPublisher.publish(this, "alarm.wake_check_failed", a, missed)
            } else if (a != null) {
                AlarmEventPublisher.publish(this, "alarm.acknowledged", a, next, mapOf("method" to "wake_check"))
            }
        }
        RingingService.stop(this)
        finish()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        when (event.sensor.type) {
            Sensor.TYPE_STEP_DETECTOR -> {
                stepCount++
                stepCounterView?.text = "Walk $stepNeeded steps: $stepCount / $stepNeeded"
                stepCounterView?.contentDescription = "Steps challenge. Progress $stepCount of $stepNeeded"
                if (stepCount >= stepNeeded) dismiss("steps")
            }
            Sensor.TYPE_ACCELEROMETER -> {
                // The first three values are the x, y and z acceleration in m/s².
                val (x, y, z) = event.values
                // Gives the magnitude in units of gravity, about 1 at rest.
                val g = sqrt((x * x + y * y + z * z).toDouble()) / SensorManager.GRAVITY_EARTH
                val now = System.currentTimeMillis()
                // A reading counts only above 2.1 g and more than 350 ms after the last counted
                // one. Peaks 100 ms apart therefore count once.
                if (g > 2.1 && now - lastShake > 350) {
                    lastShake = now
                    // The accelerometer serves both the shake challenge and the steps fallback, so
                    // the alarm's challenge decides which counter advances.
                    if (alarm?.challenge == "shake") {
                        shakeCount++
                        shakeCounterView?.text = "Shake the phone: $shakeCount / $shakeNeeded"
                        shakeCounterView?.contentDescription = "Shake challenge. Progress $shakeCount of $shakeNeeded"
                        if (shakeCount >= shakeNeeded) dismiss("shake")
                    } else if (alarm?.challenge == "steps") {
                        stepCount++
                        stepCounterView?.text = "Walk $stepNeeded steps: $stepCount / $stepNeeded"
                        if (stepCount >= stepNeeded) dismiss("steps")
                    }
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Returning true consumes the volume keys, so they neither change volume nor reach default
     * handling. All other keys go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (blockVolumeSnooze &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Unregisters every sensor this activity registered and drops all pending sunrise and flash
     * runnables.
     */
    override fun onDestroy() {
        sensorManager?.unregisterListener(this)
        sunriseHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Only replaces the stored intent. The ids, the alarm and the views built in onCreate stay as
     * they were.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }
}
