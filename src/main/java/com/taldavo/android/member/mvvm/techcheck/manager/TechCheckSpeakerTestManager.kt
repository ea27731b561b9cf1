/*
 * Plays a caller-supplied MediaPlayer and posts its playing state and percent progress, polling on
 * the main looper. start releases any earlier player first. Completion or release() stops the
 * polling and frees the player, and every release posts an idle SpeakerData.
 */
package com.taldavo.android.member.mvvm.techcheck.manager

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.MutableLiveData

import com.taldavo.android.member.mvvm.techcheck.model.SpeakerData

/**
 * Plays the speaker check and posts its progress to [speakerLiveData] every [interval] milliseconds.
 */
class TechCheckSpeakerTestManager(private val speakerLiveData: MutableLiveData<SpeakerData>, private val interval: Int) {

    private val handler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null

    private val progressUpdate = object : Runnable {
        override fun run() {
            mediaPlayer?.let {
                // Integer percent: 500 ms into a 1000 ms sound gives 500 * 100 / 1000 = 50.
                speakerLiveData.value = SpeakerData(true, it.currentPosition * 100 / it.duration)
                handler.postDelayed(this, interval.toLong())
            }
        }
    }

    fun start(mediaPlayer: MediaPlayer) {
        release()
        this.mediaPlayer = mediaPlayer
        mediaPlayer.setOnCompletionListener {
            // release() posts the idle value first, so observers end on (false, 100), a full bar.
            release()
            speakerLiveData.value = SpeakerData(false, 100)
        }
        mediaPlayer.start()
        progressUpdate.run()
    }

    /** Stops the player and its updates; isPlaying = false enables the play button again. */
    fun release() {
        handler.removeCallbacks(progressUpdate)
        mediaPlayer?.release()
        mediaPlayer = null
        speakerLiveData.value = SpeakerData()
    }
}
