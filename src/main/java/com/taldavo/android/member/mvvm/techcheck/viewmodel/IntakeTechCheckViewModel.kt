/*
 * Runs a four-step device check (camera, microphone, speaker, internet) shown as an expandable
 * list. The expanded row decides whether the microphone recorder runs. Marking a step as passed
 * opens the next row. The camera manager is created in initViewModel and must exist before the
 * camera properties or any release path are used. Player, recorder and camera are released on
 * stop, Continue and Skip, and recording resumes on start only if the microphone row is still
 * expanded.
 */
package com.taldavo.android.member.mvvm.techcheck.viewmodel

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer
import android.view.TextureView

import androidx.lifecycle.MutableLiveData

import com.taldavo.android.member.R
import com.taldavo.android.member.mvvm.base.api.BaseRepository
import com.taldavo.android.member.mvvm.base.model.ThreeStateBoolean
import com.taldavo.android.member.mvvm.base.viewmodel.BaseAndroidViewModel
import com.taldavo.android.member.mvvm.techcheck.manager.TechCheckCameraManager
import com.taldavo.android.member.mvvm.techcheck.manager.TechCheckMicManager
import com.taldavo.android.member.mvvm.techcheck.manager.TechCheckSpeakerTestManager
import com.taldavo.android.member.mvvm.techcheck.model.SpeakerData
import com.taldavo.android.member.mvvm.techcheck.model.TechCheckData
import com.taldavo.android.member.mvvm.techcheck.model.Type
import com.taldavo.android.member.util.LogUtil

/**
 * A ViewModel to manage tech check.
 *
 * This ViewModel is responsible for starting up the tech checks.
 *
 */
class IntakeTechCheckViewModel(val app: Application) : BaseAndroidViewModel<BaseRepository>(app) {

    /**
     * Set in [initViewModel].
     */
    lateinit var techCheckCameraManager: TechCheckCameraManager

    /**
     * Handed to the recorder below so its readings reach observers; the cache path given with it
     * is null when no external cache directory is available.
     */
    val micLiveData = MutableLiveData<Int>()
    private val audioRecorder = TechCheckMicManager(micLiveData, app.externalCacheDir?.absolutePath)

    /**
     * Reads techCheckCameraManager on every access, so touching this before initViewModel throws
     * UninitializedPropertyAccessException.
     */
    val cameraAvailableLiveData: MutableLiveData<Boolean>
        get() = techCheckCameraManager.cameraLiveData

    /**
     * Use this for the camera view
     */
    val cameraContainerTextureListener: TextureView.SurfaceTextureListener
        get() = techCheckCameraManager.cameraSurfaceListener


    /**
     * Positions in this list are compared against Type.MICROPHONE.ordinal elsewhere, so each
     * entry's index must match its type's ordinal.
     */
    val techCheckLiveDataList = MutableLiveData<List<TechCheckData>>().apply {
        value = listOf(
            TechCheckData(Type.CAMERA),
            TechCheckData(Type.MICROPHONE),
            TechCheckData(Type.SPEAKER),
            TechCheckData(Type.INTERNET)
        )
    }

    /**
     * Index of the expanded row, or -1 once a row is collapsed; stays null until the first tap.
     */
    val expandedPositionLiveData = MutableLiveData<Int>()

    val speakerLiveData = MutableLiveData(SpeakerData())

    private val mediaManager = TechCheckSpeakerTestManager(speakerLiveData, 100)


    override fun initViewModel(application: Application) {
        val cameraManager = application.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        techCheckCameraManager = TechCheckCameraManager(cameraManager)
    }

    override fun initRepository() {}


    /**
     * Releases the speaker test player, the recorder and the camera.
     */
    private fun releaseMedia() {
        mediaManager.release()
        audioRecorder.stopRecording()
        techCheckCameraManager.release()
    }

    /**
     * The player, recorder and camera are freed whenever the screen stops, not only on Continue or Skip.
     */
    override fun activityOnStop() {
        releaseMedia()
    }

    override fun activityOnStart() {
        // activityOnStop stopped the recorder, so this restarts it only if the microphone row was
        // expanded when the screen left.
        if (expandedPositionLiveData.value == Type.MICROPHONE.ordinal) audioRecorder.startRecording()
    }

    fun mediaPlayerButtonPressed() {
        // A missing sound resource is logged and the press is ignored, so the speaker test never
        // starts.
        val mediaPlayer: MediaPlayer = try {
            MediaPlayer.create(app, R.raw.intake_speaker_check_sound)
        } catch (e: Resources.NotFoundException) {
            LogUtil.e(LOG_TAG, "Media player file not found")
            return
        }
        mediaManager.start(mediaPlayer)
    }

    fun cameraSwitch() {
        techCheckCameraManager.switchCamera()
    }

    /**
     * Call when the Continue button is clicked.
     */
    fun onContinueClicked() {
        releaseMedia()
    }

    /**
     * Call when the Skip button is clicked.
     */
    fun onSkipClicked() {
        releaseMedia()
    }

    fun onExpandCollapse(position: Int) {
        val currPosition = expandedPositionLiveData.value
        // Tapping the expanded item again collapses it
        val newPosition = if (currPosition != null && currPosition == position) -1 else position
        expandedPositionLiveData.value = newPosition

        // Example: with the microphone row expanded, tapping it again gives -1, so recording
        // stops. Expanding any other row also stops it.
        when (newPosition) {
            Type.MICROPHONE.ordinal -> {
                audioRecorder.startRecording()
            }
            else -> {
                audioRecorder.stopRecording()
            }
        }
    }

    fun onUpdateStatus(newState: ThreeStateBoolean, position: Int) {
        // The item is changed in place, so the same list is assigned again below to make observers
        // receive an update.
        techCheckLiveDataList.value?.get(position)?.apply {
            state = newState
        }
        techCheckLiveDataList.value = techCheckLiveDataList.value
        // Example: with four items, passing position 2 calls onExpandCollapse(3) and opens the
        // internet row, while passing position 3 opens nothing. If the next row is already
        // expanded, that call collapses it instead.
        if (newState == ThreeStateBoolean.TRUE && position < (techCheckLiveDataList.value!!.size - 1)) {
            onExpandCollapse(position + 1)
        }
    }

    companion object {
        private val LOG_TAG = IntakeTechCheckViewModel::class.java.simpleName
    }
}
