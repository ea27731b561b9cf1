/*
 * Robolectric shadows let the camera and microphone code run under test and record what it did in
 * companion statics: camera ids that opened a session or closed, the latest repeating request, and
 * the last MediaRecorder asked for a level along with the level to return. The statics outlive a
 * single test, so tests reset or clear them.
 */
package com.taldavo.android.member.mvvm.techcheck

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraDeviceImpl
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.view.Surface

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowMediaRecorder

/** Test-only: a camera taking a null Handler as the current Looper, as a device does; notes session and closed ids. */
@Implements(CameraDeviceImpl::class)
class ShadowCameraDeviceForTest : ShadowCameraDeviceImpl() {
    @RealObject private lateinit var device: CameraDeviceImpl

    @Implementation
    override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) {
        // Appended in call order, so the list reads as the sequence of cameras previewed.
        sessionCameraIds += device.id
        // The !! throws if the calling thread has no Looper.
        super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))
    }

    @Implementation
    override fun close() {
        closedCameraIds += device.id
        super.close()
    }

    companion object {
        val sessionCameraIds = mutableListOf<String>()
        val closedCameraIds = mutableListOf<String>()
        var repeatingRequest: CaptureRequest? = null
    }
}

/** Test-only: a capture session that keeps its repeating request, as a device runs it. */
@Implements(CameraCaptureSessionImpl::class)
class ShadowCaptureSessionForTest : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // Overwritten each time, so only the latest request is kept.
        ShadowCameraDeviceForTest.repeatingRequest = request
        return super.setRepeatingRequest(request, listener, handler)
    }
}

/** Test-only: the microphone level that a device gives. */
@Implements(MediaRecorder::class)
class ShadowMediaRecorderForTest : ShadowMediaRecorder() {
    @Implementation
    fun getMaxAmplitude(): Int {
        // recording points at whichever recorder last reported a level, giving tests the manager's
        // private recorder.
        recording = this
        return amplitude
    }

    companion object {
        var amplitude = 0
        var recording: ShadowMediaRecorderForTest? = null
    }
}
