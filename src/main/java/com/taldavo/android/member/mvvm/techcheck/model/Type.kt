/*
 * Ordinals 0 to 3 are also the activity's header positions.
 */
package com.taldavo.android.member.mvvm.techcheck.model

/**
 * The tech checks in list order: IntakeTechCheckViewModel compares list positions with ordinals.
 */
enum class Type {
    CAMERA, MICROPHONE, SPEAKER, INTERNET
}
