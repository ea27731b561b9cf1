/*
 * Records the microphone to a 3GP file and, while recording, reads the recorder's peak level on
 * the main looper every 100 ms. The recorder field is both the recording flag and the polling
 * loop's stop condition. It is set only after start succeeds, so a failed setup releases its
 * recorder and leaves nothing to poll or stop.
 */
package com.taldavo.android.member.mvvm.techcheck.manager

import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.MutableLiveData

import com.taldavo.android.member.util.LogUtil

import java.io.File
import java.io.IOException

/**
 * Records the microphone into the folder [path], posting its max amplitude (0 to 32767) to [micLiveData].
 */
class TechCheckMicManager(private val micLiveData: MutableLiveData<Int>, private val path: String?) {

    private val handler = Handler(Looper.getMainLooper())
    private var recorder: MediaRecorder? = null

    /**
     * Re-posts itself only while a recorder is set; maxAmplitude is the peak since its previous
     * call.
     */
    private val levelUpdate = object : Runnable {
        override fun run() {
            recorder?.let {
                micLiveData.value = it.maxAmplitude
                handler.postDelayed(this, UPDATE_INTERVAL_MS)
            }
        }
    }

    fun startRecording() {
        if (path == null) {
            LogUtil.e(LOG_TAG, "No folder to record into")
            return
        }
        val mediaRecorder = MediaRecorder()
        try {
            // MediaRecorder needs this order of source, format, encoder, output file, prepare,
            // start; out of order it throws IllegalStateException, which is handled below like an
            // IOException.
            mediaRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                setOutputFile(File(path, FILE_NAME).absolutePath)
                prepare()
                start()
            }
        } catch (e: IOException) {
            return onRecorderFailed(mediaRecorder, e)
        } catch (e: IllegalStateException) {
            return onRecorderFailed(mediaRecorder, e)
        }
        recorder = mediaRecorder
        levelUpdate.run()
    }

    fun stopRecording() {
        val mediaRecorder = recorder ?: return
        handler.removeCallbacks(levelUpdate)
        recorder = null
        // stop comes before release, as MediaRecorder requires.
        mediaRecorder.stop()
        mediaRecorder.release()
    }

    private fun onRecorderFailed(mediaRecorder: MediaRecorder, e: Exception) {
        LogUtil.e(LOG_TAG, "Recording failed: $e")
        mediaRecorder.release()
    }

    companion object {
        private val LOG_TAG = TechCheckMicManager::class.java.simpleName
        private const val FILE_NAME = "tech_check_mic.3gp"
        private const val UPDATE_INTERVAL_MS = 100L
    }
}
