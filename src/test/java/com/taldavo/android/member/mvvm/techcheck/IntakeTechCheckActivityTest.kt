/*
 * Robolectric tests launch the tech-check activity and check it through its views and shadows:
 * header order and icons, expand and collapse, pass and fail, camera choice and switching,
 * microphone level, speaker playback and release on leaving. The shadows keep camera ids, the
 * repeating request and the last MediaRecorder in static state that outlives a test, so setUp
 * resets most of it and tests clear closed ids themselves. The main looper is paused, so
 * handler-posted updates run only when idleFor advances the clock.
 */
package com.taldavo.android.member.mvvm.techcheck

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata.*
import android.hardware.camera2.CaptureRequest
import android.media.MediaPlayer
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import com.taldavo.android.member.R
import com.taldavo.android.member.R.drawable.*
import com.taldavo.android.member.mvvm.techcheck.manager.TechCheckMicManager
import com.taldavo.android.member.mvvm.techcheck.view.IntakeTechCheckActivity

import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

import java.io.File
import java.time.Duration

typealias Screen = ActivityController<IntakeTechCheckActivity>

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCameraDeviceForTest::class, ShadowCaptureSessionForTest::class, ShadowMediaRecorderForTest::class])
class IntakeTechCheckActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val headers = listOf(R.id.camera_header, R.id.microphone_header, R.id.speaker_header, R.id.internet_header)
    private val sessions = ShadowCameraDeviceForTest.sessionCameraIds
    private val closed = ShadowCameraDeviceForTest.closedCameraIds
    private var player: MediaPlayer? = null

    @Before
    fun setUp() {
        sessions.clear()
        ShadowCameraDeviceForTest.repeatingRequest = null
        ShadowMediaRecorderForTest.recording = null
        // Keeps the player the activity creates so tests can read its shadow state.
        ShadowMediaPlayer.setCreateListener { mediaPlayer, _ -> player = mediaPlayer }
        // A 1000 ms sound with no preparation delay for the raw resource, so at 500 ms progress is
        // 50 percent.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.intake_speaker_check_sound}"),
            ShadowMediaPlayer.MediaInfo(1000, 0))
    }

    // Ids count from the cameras already listed, so calls across a test give "0", "1", "2" in
    // order.
    private fun addCameras(vararg facings: Int) = app.getSystemService(CameraManager::class.java)!!.let { manager ->
        for (facing in facings) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(manager).addCamera("${manager.cameraIdList.size}", characteristics)
        }
    }

    private fun launch(): Screen = Robolectric.buildActivity(IntakeTechCheckActivity::class.java).setup()
    private fun Screen.view(id: Int): View = get().findViewById(id)!!
    private fun Screen.click(vararg ids: Int) = ids.forEach { view(it).performClick() }
    private fun Screen.shown(vararg ids: Int) = ids.map { view(it).visibility == View.VISIBLE }
    private fun Screen.progress(id: Int) = (view(id) as ProgressBar).progress
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A header's status icon and arrow, 0 for none. */
    private fun Screen.icons(id: Int) = (view(id) as TextView).compoundDrawables.filterIndexed { side, _ -> side % 2 == 0 }
        .map { it?.let { shadowOf(it).createdFromResId } ?: 0 }

    // icons keeps the left and right of compoundDrawables' left, top, right, bottom, so index 1 is
    // the arrow on the right.
    private fun Screen.arrows() = headers.map { icons(it)[1] }

    // Fakes the preview surface becoming available at 640x480; idleFor(0) then runs the posted
    // camera callbacks.
    private fun Screen.startPreview() = apply {
        (view(R.id.camera_preview) as TextureView).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        idleFor(0)
    }

    @Test
    fun opensWithTheFourChecksInTypeOrder() {
        val screen = launch()
        assertEquals(listOf("Camera", "Microphone", "Speaker", "Internet"), headers.map { (screen.view(it) as TextView).text })
        val positions = headers.map { screen.view(it).top }
        // Sorted tops equal to list order mean the headers are laid out top to bottom in Type
        // order.
        assertEquals(positions.sorted(), positions)
        headers.forEach { assertEquals(listOf(0, ic_drop_down_collapsed), screen.icons(it)) }
    }

    @Test
    fun tappingAHeaderExpandsAndCollapsesItsCheck() {
        val screen = launch()
        screen.click(R.id.speaker_header)
        assertEquals(listOf(true, true), screen.shown(R.id.speaker_body, R.id.status_buttons))
        assertEquals(ic_drop_down_expanded, screen.arrows()[2])
        screen.click(R.id.speaker_header)
        assertEquals(listOf(false, false), screen.shown(R.id.speaker_body, R.id.status_buttons))
        assertEquals(listOf(ic_drop_down_collapsed), screen.arrows().distinct())
    }

    @Test
    fun passMarksTheCheckAndOpensTheNextOneFailOnlyMarksIt() {
        val screen = launch()
        // Pass marks Speaker and collapses it, and the next check, Internet, opens, so the fail
        // tap below lands there.
        screen.click(R.id.speaker_header, R.id.pass_button)
        assertEquals(listOf(ic_check_mark_green, ic_drop_down_collapsed), screen.icons(R.id.speaker_header))
        screen.click(R.id.fail_button)
        // Fail leaves Internet expanded, so a second tap can change its result.
        assertEquals(listOf(icon_failed, ic_drop_down_expanded), screen.icons(R.id.internet_header))
        screen.click(R.id.pass_button)
        assertEquals(ic_check_mark_green, screen.icons(R.id.internet_header)[0])
        // After passing the last check some header still shows the expanded arrow.
        assertEquals(listOf(ic_drop_down_collapsed, ic_drop_down_expanded), screen.arrows().distinct())
    }

    @Test
    fun cameraPreviewAndSwitchShowOnlyWhenTheDeviceListsACamera() {
        for (available in listOf(false, true)) {
            // The first round lists no camera, the second one back camera.
            if (available) addCameras(LENS_FACING_BACK)
            val screen = launch()
            screen.click(R.id.camera_header)
            assertEquals(listOf(available, available), screen.shown(R.id.camera_preview, R.id.camera_switch))
        }
    }

    @Test
    fun previewRunsOnTheFrontCameraElseTheFirst() {
        // With only back camera "0" the preview opens it; once front camera "1" is added, the next
        // launch picks "1".
        addCameras(LENS_FACING_BACK)
        launch().startPreview()
        addCameras(LENS_FACING_FRONT)
        launch().startPreview()
        assertEquals(listOf("0", "1"), sessions)
        assertEquals(CONTROL_MODE_AUTO, ShadowCameraDeviceForTest.repeatingRequest!!.get(CaptureRequest.CONTROL_MODE))
    }

    @Test
    fun switchCameraOpensTheNextIdAndWrapsAfterTheLast() {
        // Ids 0 back, 1 front, 2 back: the preview starts on front "1", then two switches open "2"
        // and wrap to "0", closing "1" and "2".
        addCameras(LENS_FACING_BACK, LENS_FACING_FRONT, LENS_FACING_BACK)
        val screen = launch().startPreview()
        closed.clear()
        repeat(2) { screen.click(R.id.camera_switch); idleFor(0) }
        assertEquals(listOf("1", "2", "0"), sessions)
        assertEquals(listOf("1", "2"), closed)
    }

    @Test
    fun microphoneLevelReachesTheBarWhileItsCheckIsExpanded() {
        val screen = launch()
        // Set before expanding, since the first level is read synchronously when recording starts.
        ShadowMediaRecorderForTest.amplitude = 1200
        screen.click(R.id.microphone_header)
        assertEquals(1200, screen.progress(R.id.microphone_bar))
        val recording = ShadowMediaRecorderForTest.recording!!
        assertEquals(app.externalCacheDir, File(recording.outputPath).parentFile)
        ShadowMediaRecorderForTest.amplitude = 32767
        // 100 ms is one polling interval, so the new amplitude reaches the bar.
        idleFor(100)
        assertEquals(32767, screen.progress(R.id.microphone_bar))
        screen.click(R.id.microphone_header)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.state)
    }

    @Test
    fun microphoneWithoutAFolderRecordsNothing() {
        val micLiveData = MutableLiveData<Int>()
        // A null folder returns before any recorder exists, so no level is read or posted.
        TechCheckMicManager(micLiveData, null).startRecording()
        assertNull(ShadowMediaRecorderForTest.recording)
        assertNull(micLiveData.value)
    }

    @Test
    fun playDisablesTheButtonMovesTheBarAndEnablesItAtTheEnd() {
        val screen = launch()
        screen.click(R.id.speaker_header, R.id.speaker_play)
        idleFor(500)
        assertEquals(listOf(false, 50), listOf(screen.view(R.id.speaker_play).isEnabled, screen.progress(R.id.speaker_bar)))
        // At 1100 ms completion has fired: release re-enables the button, then the bar is set to
        // 100 and the player ends released.
        idleFor(600)
        assertEquals(listOf(true, 100), listOf(screen.view(R.id.speaker_play).isEnabled, screen.progress(R.id.speaker_bar)))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    // Runs the camera preview, the microphone recording and the speaker, then checks that leaving
    // releases the player, closes camera "0" and releases the recorder.
    private fun assertLeavingReleasesPlayerRecorderAndCamera(leave: (Screen) -> Unit) = launch().startPreview().apply {
        click(R.id.microphone_header, R.id.speaker_play)
        closed.clear()
        leave(this)
        assertEquals(listOf(ShadowMediaPlayer.State.END, listOf("0"), ShadowMediaRecorder.STATE_RELEASED),
            listOf(shadowOf(player).state, closed, ShadowMediaRecorderForTest.recording!!.state))
    }

    @Test
    fun continueAndSkipReleasePlayerRecorderAndCameraAndFinish() {
        addCameras(LENS_FACING_FRONT)
        // Each button gets a fresh launch with the same single front camera "0".
        for (button in listOf(R.id.continue_button, R.id.skip_button)) assertLeavingReleasesPlayerRecorderAndCamera {
            it.click(button)
            // The button is enabled again because release posts an idle SpeakerData.
            assertEquals(listOf(true, true), listOf(it.get().isFinishing, it.view(R.id.speaker_play).isEnabled))
        }
    }

    @Test
    fun stoppingTheScreenReleasesPlayerRecorderAndCameraAndRestartRecordsAgain() {
        addCameras(LENS_FACING_FRONT)
        // restart() runs onStart again with the microphone check still expanded, so a new
        // recording starts.
        assertLeavingReleasesPlayerRecorderAndCamera { it.pause().stop() }.restart()
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, ShadowMediaRecorderForTest.recording!!.state)
    }
}
