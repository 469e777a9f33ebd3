/*
 * Rings an alarm occurrence in a foreground service: the start intent names the alarm and
 * occurrence, and if either is missing the service stops at once. Otherwise it shows a ringing or
 * wake-check notification and opens RingingActivity. For a normal ring it also starts sound,
 * vibration, torch strobe and speech as the alarm's settings allow, and arms a 10-minute timeout.
 * Every delayed task runs on one main-looper handler and first checks the shared `stopped` flag.
 * Teardown goes through stopRingingInternal, which both the timeout and onDestroy call, and whose
 * body runs only once.
 */
package co.veldatec.qalarm.alarm

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Foreground service hosting the alarm sound, vibration, torch and TTS.
 * Owns the 10-minute no-response timer.
 */
class RingingService : Service() {

    /**
     * Assigned as soon as it is created, so teardown releases it and sets it back to null even
     * when setup fails.
     */
    private var player: MediaPlayer? = null
    private var tts: TextToSpeech? = null
    private var cameraId: String? = null
    /**
     * Flipped on every strobe tick, so it holds the last torch mode that was sent.
     */
    private var torchOn = false
    private var alarmId: String? = null
    private var occId: String? = null
    /**
     * When true, the service shows only the wake-check notification and the activity, with no
     * sound, vibration, torch, speech or timeout.
     */
    private var wakeCheck = false
    /**
     * Carries the volume ramp steps, the strobe ticks and the timeout, so one
     * removeCallbacksAndMessages(null) cancels all of them.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set to true once, in stopRingingInternal; each posted callback reads it, so one that is
     * already queued does nothing after teardown.
     */
    private val stopped = AtomicBoolean(false)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The store is initialised before any lookup, because the service can start without the
        // rest of the app running.
        AlarmStore.init(this)
        alarmId = intent?.getStringExtra("alarmId")
        occId = intent?.getStringExtra("occurrenceId")
        wakeCheck = intent?.getBooleanExtra(EXTRA_WAKE_CHECK, false) == true
        val alarm = alarmId?.let { AlarmStore.get(it) }
        val occurrenceId = occId
        // START_NOT_STICKY keeps the system from recreating a service that had nothing to ring.
        if (alarm == null || occurrenceId == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        AlarmNotifier.ensureChannels(this)
        val notification = if (wakeCheck) {
            AlarmNotifier.wakeCheckNotification(this, alarm, occurrenceId)
        } else {
            AlarmNotifier.ringingNotification(this, alarm, occurrenceId)
        }
        // Both notification variants use the same id, so either one keeps the service in the
        // foreground.
        startForeground(71001, notification)

        if (!wakeCheck) {
            AlarmScheduler.scheduleBackupRering(this, alarm.id, occurrenceId)
            startSound(alarm)
            if (alarm.sound.vibrate) startVibrate()
            if (alarm.sound.flashCamera) startTorchStrobe()
            if (alarm.sound.ttsLabel) speak(alarm.label)
            // Total ring cap reached: auto-miss.
            handler.postDelayed({ onRingTimeout() }, 600_000L)
        }

        // Best effort: bring the ringing screen up when allowed.
        startActivity(
            Intent(this, RingingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("alarmId", alarm.id)
                .putExtra("occurrenceId", occurrenceId)
                .putExtra(EXTRA_WAKE_CHECK, wakeCheck)
        )
        // START_STICKY lets the system restart the service after it is killed; such a restart can
        // arrive with a null intent, which the check above then stops.
        return START_STICKY
    }

    private fun startSound(alarm: AlarmRecord) {
        try {
            val am = getSystemService(AudioManager::class.java)
            val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // Example: a stream maximum of 7 and a volume of 0.6 give 4.2, truncated to 4; a
            // volume of 0 gives 0, which is raised to 1; values outside 0..1 are clamped first.
            val targetVol = (maxVol * alarm.sound.volume.coerceIn(0.0, 1.0)).toInt().coerceAtLeast(1)
            am.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0) // ramp starts near silent
            // The alarm's own URI is tried first, then the default alarm tone, then the default
            // notification tone.
            val uri = alarm.sound.uri?.let { Uri.parse(it) }
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val mp = MediaPlayer()
            // Kept at once, so teardown releases it even when the tone cannot be opened.
            player = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            mp.setDataSource(this, uri)
            mp.isLooping = true
            // The player starts at 5% of its own volume while the stream sits at level 1, and the
            // ramp below raises both.
            mp.setVolume(0.05f, 0.05f)
            mp.prepare()
            mp.start()
            // Ramp from near-silent to the target volume, one step per second.
            val rampSec = alarm.sound.rampSeconds.coerceAtLeast(1)
            for (i in 1..rampSec) {
                handler.postDelayed({
                    if (stopped.get()) return@postDelayed
                    // Example: target 4 over 3 seconds sets the stream to 1, 2 and 4 (4*1/3,
                    // 4*2/3, 4*3/3), so the last step always lands on the target; the player gets
                    // 1/3, 2/3 and 1, never less than 0.05.
                    am.setStreamVolume(AudioManager.STREAM_ALARM, (targetVol * i / rampSec).coerceAtLeast(1), 0)
                    val frac = (i.toFloat() / rampSec).coerceIn(0.05f, 1f)
                    player?.setVolume(frac, frac)
                }, i * 1000L)
            }
        } catch (e: Exception) {
            // A sound failure is only logged, so vibration, torch and speech still start.
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "sound failed", e)
            }
        }
    }

    private fun startVibrate() {
        // Timings in ms: wait 0, buzz 500, pause 400, buzz 500, pause 400, buzz 800. Repeat index
        // 0 loops the whole pattern until cancel.
        val pattern = longArrayOf(0, 500, 400, 500, 400, 800)
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(pattern, 0)
        }
    }

    private fun startTorchStrobe() {
        try {
            val cm = getSystemService(CameraManager::class.java)
            // The first camera that reports a flash is used; if there is none the method returns
            // and no strobe runs.
            val id = cm.cameraIdList.firstOrNull { cid ->
                cm.getCameraCharacteristics(cid)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return
            cameraId = id
            val tick = object : Runnable {
                override fun run() {
                    if (stopped.get()) return
                    // The torch toggles every 400 ms, and the runnable reposts itself until
                    // `stopped` is set or the handler is cleared.
                    torchOn = !torchOn
                    // A torch that is busy or gone skips this tick instead of crashing the service.
                    runCatching { cm.setTorchMode(id, torchOn) }
                    handler.postDelayed(this, 400)
                }
            }
            handler.post(tick)
        } catch (_: Exception) {
            // Torch is optional; sound + vibration still run.
        }
    }

    private fun speak(label: String) {
        // The label is spoken from the init callback, after the engine reports SUCCESS;
        // QUEUE_FLUSH replaces any pending speech, and on any other status nothing is said.
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.getDefault()
                tts?.speak(label, TextToSpeech.QUEUE_FLUSH, null, "qalarm-label")
            }
        }
    }

    private fun onRingTimeout() {
        // The occurrence is marked timed_out only if it is still ringing; in every other state, or
        // when it is no longer stored, ringing still stops, the next fire is scheduled and the
        // service ends.
        if (stopped.get()) return
        val id = occId ?: return
        val occ = AlarmStore.getOccurrence(id)
        if (occ != null && occ.state == OccurrenceState.ringing) {
            AlarmStore.upsertOccurrence(
                OccurrenceMachine.transition(occ, OccurrenceState.timed_out, note = "ring timeout")
            )
        }
        stopRingingInternal()
        // The alarm is read fresh from the store so the next fire time uses its current settings.
        alarmId?.let { aid -> AlarmStore.get(aid)?.let { AlarmScheduler.scheduleNext(this, it) } }
        stopSelf()
    }

    override fun onDestroy() {
        // Both stop(context) and stopSelf end here, so teardown runs however the service is
        // stopped.
        stopRingingInternal()
        super.onDestroy()
    }

    private fun stopRingingInternal() {
        // compareAndSet lets only the first caller proceed, so the timeout and onDestroy never
        // release resources twice.
        if (!stopped.compareAndSet(false, true)) return
        handler.removeCallbacksAndMessages(null)
        try {
            player?.stop()
        } catch (_: Exception) {
        }
        player?.release()
        player = null
        try {
            tts?.shutdown()
        } catch (_: Exception) {
        }
        tts = null
        try {
            // The torch is switched off only when the strobe found a camera.
            cameraId?.let { getSystemService(CameraManager::class.java).setTorchMode(it, false) }
        } catch (_: Exception) {
        }
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        // Cancel runs even when vibration was never started.
        vibrator.cancel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val TAG = "QAlarmRinging"
        const val EXTRA_WAKE_CHECK = "wakeCheck"

        /**
         * Stopping the service leads to onDestroy, which silences everything.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, RingingService::class.java))
        }
    }
}
