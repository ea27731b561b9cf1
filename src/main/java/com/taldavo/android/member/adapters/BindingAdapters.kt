/*
 * Data binding adapters that tie views to LiveData or to plain bound values. The three LiveData
 * adapters cast the view's context to LifecycleOwner and observe with it, so that context must be
 * a lifecycle owner or the cast throws ClassCastException. Each call registers one more observer.
 * setStatusIcon takes plain values and sets a result icon on the left and an expand arrow on the
 * right of a TextView.
 */
package com.taldavo.android.member.adapters

import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.databinding.BindingAdapter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.taldavo.android.member.R
import com.taldavo.android.member.mvvm.base.model.ThreeStateBoolean
import com.taldavo.android.member.mvvm.techcheck.model.SpeakerData

/**
 * Each Int emitted is written straight into the bar's progress.
 */
@BindingAdapter("progressBarBinding")
fun setProgressBarBinding(view: ProgressBar, livedata: LiveData<Int>) {
    livedata.observe(view.context as LifecycleOwner, object: Observer<Int> {
        override fun onChanged(integer: Int) { view.progress = integer }
    })
}

@BindingAdapter("speakerPlayStatusBinding")
fun setSpeakerPlayStatusBinding(imageButton: ImageButton, liveData: LiveData<SpeakerData>) {
    val lifecycleOwner = imageButton.context as LifecycleOwner
    liveData.observe(lifecycleOwner, object: Observer<SpeakerData> {
        override fun onChanged(data: SpeakerData) {
            // The button is disabled and not clickable while isPlaying is true, and both come back
            // once an update reports it false.
            imageButton.isEnabled = !data.isPlaying
            imageButton.isClickable = !data.isPlaying
        }
    })
}

@BindingAdapter("speakerProgressBarBinding")
fun setSpeakerProgressBarBinding(view: ProgressBar, liveData: LiveData<SpeakerData>) {
    val lifecycleOwner = view.context as LifecycleOwner
    liveData.observe(lifecycleOwner, object: Observer<SpeakerData> {
        override fun onChanged(data: SpeakerData) { view.progress = data.progress }
    })
}

/**
 * Data binding calls this only when a view sets both attributes. For example, state FALSE with
 * isExpanded true shows the failed icon on the left and the expanded arrow on the right.
 */
@BindingAdapter("state", "isExpanded")
fun setStatusIcon(view: TextView, state: ThreeStateBoolean, isExpanded: Boolean) {
    val expandIcon = if (isExpanded) R.drawable.ic_drop_down_expanded
                        else R.drawable.ic_drop_down_collapsed
    val checkMarkIcon = when (state) {
        ThreeStateBoolean.TRUE -> R.drawable.ic_check_mark_green
        ThreeStateBoolean.FALSE -> R.drawable.icon_failed
        // A resource id of 0 leaves that side of the text with no drawable.
        ThreeStateBoolean.DEFAULT -> 0
    }
    view.setCompoundDrawablesWithIntrinsicBounds(checkMarkIcon, 0, expandIcon, 0)
}
