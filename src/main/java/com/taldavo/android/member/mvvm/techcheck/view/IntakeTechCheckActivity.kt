/*
 * Shows the tech-check screen as its own LifecycleOwner and ViewModelStoreOwner, advancing a
 * LifecycleRegistry from the Activity callbacks so LiveData observers work on a plain Activity.
 * Views bind to the IntakeTechCheckViewModel's LiveData through binding-adapter functions. Header
 * taps, pass and fail, play, camera switch, continue and skip call into the view model. One
 * observer on both the check list and the expanded position redraws every header, body and the
 * pass/fail row.
 */
package com.taldavo.android.member.mvvm.techcheck.view

import android.app.Activity
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import com.taldavo.android.member.R
import com.taldavo.android.member.adapters.setProgressBarBinding
import com.taldavo.android.member.adapters.setSpeakerPlayStatusBinding
import com.taldavo.android.member.adapters.setSpeakerProgressBarBinding
import com.taldavo.android.member.adapters.setStatusIcon
import com.taldavo.android.member.mvvm.base.model.ThreeStateBoolean
import com.taldavo.android.member.mvvm.techcheck.viewmodel.IntakeTechCheckViewModel

/** The tech-check screen, bound by hand through the binding adapters. */
class IntakeTechCheckActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {

    /**
     * LiveData delivers to observers only while this registry is at least STARTED, so the state
     * changes below gate all updates.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore = ViewModelStore()

    private lateinit var viewModel: IntakeTechCheckViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // CREATED lets the observe calls below register; nothing is delivered until onStart
        // reaches STARTED.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        setContentView(R.layout.activity_intake_tech_check)
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))
            .get(IntakeTechCheckViewModel::class.java)

        setProgressBarBinding(findViewById<ProgressBar>(R.id.microphone_bar)!!, viewModel.micLiveData)
        setSpeakerPlayStatusBinding(findViewById<ImageButton>(R.id.speaker_play)!!, viewModel.speakerLiveData)
        setSpeakerProgressBarBinding(findViewById<ProgressBar>(R.id.speaker_bar)!!, viewModel.speakerLiveData)
        onClick(R.id.speaker_play) { viewModel.mediaPlayerButtonPressed() }

        // Headers and bodies in Type order; Internet has no body.
        val headers = listOf(R.id.camera_header, R.id.microphone_header, R.id.speaker_header, R.id.internet_header)
            .map { findViewById<TextView>(it)!! }
        // Only three bodies: getOrNull gives null at position 3, so expanding Internet shows no
        // body; the microphone body is its level bar.
        val bodies = listOf(R.id.camera_body, R.id.microphone_bar, R.id.speaker_body).map { findViewById<View>(it)!! }
        val statusButtons = findViewById<View>(R.id.status_buttons)!!
        headers.forEachIndexed { position, header -> header.setOnClickListener { viewModel.onExpandCollapse(position) } }
        // Observes both LiveData and reads both current values, so either change redraws with the
        // other's latest state.
        val showChecks = Observer<Any?> {
            // -1 matches no position, so nothing is drawn expanded, and -1 is outside 0..3, which
            // hides pass and fail below.
            val expanded = viewModel.expandedPositionLiveData.value ?: -1
            viewModel.techCheckLiveDataList.value?.forEachIndexed { position, item ->
                setStatusIcon(headers[position], item.state, position == expanded)
                bodies.getOrNull(position)?.show(position == expanded)
            }
            statusButtons.show(expanded in headers.indices)
        }
        viewModel.techCheckLiveDataList.observe(this, showChecks)
        viewModel.expandedPositionLiveData.observe(this, showChecks)
        onClick(R.id.pass_button) { updateStatus(ThreeStateBoolean.TRUE) }
        onClick(R.id.fail_button) { updateStatus(ThreeStateBoolean.FALSE) }

        val preview = findViewById<TextureView>(R.id.camera_preview)!!
        preview.surfaceTextureListener = viewModel.cameraContainerTextureListener
        val switchButton = onClick(R.id.camera_switch) { viewModel.cameraSwitch() }
        viewModel.cameraAvailableLiveData.observe(this) { available ->
            preview.show(available)
            switchButton.show(available)
        }

        onClick(R.id.continue_button) { viewModel.onContinueClicked(); finish() }
        onClick(R.id.skip_button) { viewModel.onSkipClicked(); finish() }
    }

    /**
     * Returns the view so the camera switch button can be shown or hidden later.
     */
    private fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id)!!.apply { setOnClickListener { action() } }

    private fun View.show(shown: Boolean) { visibility = if (shown) View.VISIBLE else View.GONE }

    private fun updateStatus(state: ThreeStateBoolean) {
        // With no expanded check the elvis returns, so the tap marks nothing.
        viewModel.onUpdateStatus(state, viewModel.expandedPositionLiveData.value ?: return)
    }

    override fun onStart() {
        super.onStart()
        viewModel.activityOnStart()
        // Reaching STARTED after the view model's start activates the observers, which then get
        // the latest values.
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onStop() {
        super.onStop()
        // The tests expect the player, recorder and camera to be released by this call.
        viewModel.activityOnStop()
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    override fun onDestroy() {
        super.onDestroy()
        // DESTROYED makes LiveData drop every observer registered with this owner.
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }
}
