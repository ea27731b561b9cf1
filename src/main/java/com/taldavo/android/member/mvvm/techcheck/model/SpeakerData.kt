package com.taldavo.android.member.mvvm.techcheck.model

/**
 * @param progress the percent of the speaker check sound played
 */
data class SpeakerData(val isPlaying: Boolean = false, val progress: Int = 0)
