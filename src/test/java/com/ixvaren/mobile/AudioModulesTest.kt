/*
 * Exercises the incoming ringtone and vibration modules through their promise methods. The
 * ringtone reports NONE until a journaled call starts it; it then plays the default ringtone URI
 * as NATIVE_ACTIVE, and stopping it returns it to NONE. Vibration starts only in vibrate ringer
 * mode, and a second start reports already_active. The last result is kept in a diagnostic
 * snapshot that is also written to a file.
 */
package com.ixvaren.mobile

import android.media.AudioManager
import android.os.Vibrator
import android.provider.Settings
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioModulesTest {
  @Test
  fun ringtoneStartsStopsAndReportsWhoOwnsTheCall() {
    Harness.start()
    val ringtone = Harness.module<IncomingCallRingtoneModule>()
    fun ownership() = resolved { ringtone.getOwnership("r1", it) }
    assertEquals("NONE", ownership())
    CallLifecycleJournal.begin(Harness.app, "r1", "test")
    Harness.ringtonePlayable()
    assertEquals(true, resolved { ringtone.start("r1", it) })
    assertEquals(listOf(Settings.System.DEFAULT_RINGTONE_URI.toString(), true), listOf(resolved { ringtone.getActiveUri(it) }, resolved { ringtone.isPlaying(it) }))
    assertEquals("NATIVE_ACTIVE", ownership())
    ringtone.stop("r1", "accepted")
    assertEquals(listOf(null, false), listOf(resolved { ringtone.getActiveUri(it) }, resolved { ringtone.isPlaying(it) }))
    assertEquals("NONE", ownership())
  }

  @Test
  fun vibrationFollowsTheRingerModeAndKeepsTheLastStart() {
    Harness.start()
    val vibration = Harness.module<IncomingCallVibrationModule>()
    val audio = Harness.app.getSystemService(AudioManager::class.java)
    val vibrator = shadowOf(Harness.app.getSystemService(Vibrator::class.java))
    fun start(mode: Int): Any? { audio.ringerMode = mode; return resolved { vibration.start(it) } }
    assertEquals("skipped_normal", start(AudioManager.RINGER_MODE_NORMAL))
    assertEquals("skipped_silent", start(AudioManager.RINGER_MODE_SILENT))
    assertFalse(vibrator.isVibrating)
    assertEquals("started", start(AudioManager.RINGER_MODE_VIBRATE))
    // Vibrator timings: wait 0 ms, buzz 550, pause 350, buzz 550, pause 1200. Repeat index 0 loops
    // the whole pattern until it is stopped.
    assertEquals(listOf(listOf(0L, 550L, 350L, 550L, 1200L), 0), listOf(vibrator.pattern.toList(), vibrator.repeat))
    assertEquals("already_active", start(AudioManager.RINGER_MODE_VIBRATE))
    val snapshot = JSONObject(resolved { vibration.getDiagnosticSnapshot(it) } as String)
    assertEquals("already_active", snapshot.getString("vibrateInvocationResult"))
    val file = File(Harness.app.getExternalFilesDir("diagnostics"), "latest-incoming-vibration.json")
    // Both sides are reserialized from parsed JSON, so they compare the same text.
    assertEquals(snapshot.toString(), JSONObject(file.readText()).toString())
    vibration.stop()
    assertEquals(listOf(false, false), listOf(vibrator.isVibrating, resolved { vibration.isActive(it) }))
  }
}
