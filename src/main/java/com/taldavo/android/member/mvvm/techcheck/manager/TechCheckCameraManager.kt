/*
 * Runs a Camera2 live preview on a TextureView. Once cameraSurfaceListener reports the surface
 * available, the texture is stored and the front camera is chosen and opened. The opened device
 * gets a preview session on that texture, and the configured session starts a repeating auto-mode
 * request. switchCamera closes the device and opens the next id in cyclic order, and release
 * closes it. Failures are only logged.
 */
package com.taldavo.android.member.mvvm.techcheck.manager

import android.annotation.SuppressLint
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.text.TextUtils
import android.view.Surface
import android.view.TextureView

import androidx.lifecycle.MutableLiveData

import com.taldavo.android.member.util.LogUtil

class TechCheckCameraManager @Throws(CameraAccessException::class) constructor(private val manager: CameraManager?) {

    /**
     * An empty id means no camera has been chosen yet, and findNextCamera then starts from the
     * first id.
     */
    private var cameraId = ""
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var captureRequestBuilder: CaptureRequest.Builder? = null
    /**
     * createCameraPreview reads this, so no camera may be opened before initCamera has stored a
     * texture.
     */
    private lateinit var surfaceTexture: SurfaceTexture
    /**
     * Computed once, when the object is built: true only for a non-null manager with at least one
     * camera id, false otherwise.
     */
    val cameraLiveData = MutableLiveData(manager?.cameraIdList?.isNotEmpty() == true)

    /**
     * Opened with a null handler, so these callbacks run on the looper of the thread that called
     * openCamera.
     */
    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            LogUtil.i(LOG_TAG, "stateCallback: onOpened")
            cameraDevice = camera
            createCameraPreview()
        }

        override fun onDisconnected(camera: CameraDevice) {
            LogUtil.d(LOG_TAG, "camera: onDisconnected")
            cameraDevice?.close()
        }

        override fun onError(camera: CameraDevice, error: Int) {
            cameraDevice?.close()
            // Clearing the reference makes onConfigured and updatePreview stop instead of using a
            // closed device.
            cameraDevice = null
            emitError("stateCallback: onError $error")
        }
    }

    val cameraSurfaceListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        // Returning true lets TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) { initCamera(surface) }
    }

    // First launch picks the front camera, later calls cycle to the next camera id
    @Throws(CameraAccessException::class)
    private fun findNextCamera(manager: CameraManager, firstTime: Boolean) {
        manager.run {
            val ids = cameraIdList
            // With ids ["0","1","2"], cameraId "1" gives index 1 and picks "2". Then "2" gives
            // index 2, which is at least size-1, so it wraps to "0". An id not in the list gives
            // -1 and also lands on "0".
            val index = ids.indexOf(cameraId)
            if (firstTime) findSelfieCamera(this)
            else if (TextUtils.isEmpty(cameraId) || index >= ids.size - 1) cameraId = ids[0]
            else cameraId = ids[index+1]
        }
    }

    @Throws(CameraAccessException::class)
    private fun findSelfieCamera(manager: CameraManager) {
        LogUtil.d(LOG_TAG, "searching for a front camera id")
        var id = ""
        val ids = manager.cameraIdList
        // The first id in list order whose lens faces front wins, and ids with no LENS_FACING
        // value are skipped.
        for (i in ids) {
            val characteristics = manager.getCameraCharacteristics(i)
            val facingDirection = characteristics.get(CameraCharacteristics.LENS_FACING)
            if (facingDirection != null && facingDirection == CameraMetadata.LENS_FACING_FRONT) {
                id = i
                break
            }
        }

        // No front lens found, so the first listed id is used.
        if(TextUtils.isEmpty(id)) {
            LogUtil.d(LOG_TAG, "No front facing camera found, pick the first one on the list")
            id = ids[0]
        } else LogUtil.d(LOG_TAG, "Front facing camera found.")
        cameraId = id
    }

    private fun initCamera(surfaceTexture: SurfaceTexture) {
        LogUtil.d(LOG_TAG, "Camera initialization")
        this.surfaceTexture = surfaceTexture
        openCamera(true)
    }

    @SuppressLint("MissingPermission")
    private fun openCamera(firstTime: Boolean) {
        LogUtil.d(LOG_TAG, "Camera Launch")
        try {
            manager?.let {
                findNextCamera(it, firstTime)
                // Opening is asynchronous, and the outcome arrives in stateCallback, not here.
                it.openCamera(cameraId, stateCallback, null)
            } ?: emitError("Camera Manager is Null")
        } catch (e: CameraAccessException) {
            emitError(e.toString())
        }
    }

    private fun createCameraPreview() {
        LogUtil.d(LOG_TAG, "Creating a camera preview")
        try {
            // The same Surface is both the request target and the session's only output, since a
            // request may only target surfaces configured in its session.
            val surface = Surface(surfaceTexture)

            captureRequestBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            captureRequestBuilder?.addTarget(surface)

            cameraDevice?.run {
                createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                        // onError may have cleared the device while the session was being
                        // configured.
                        if (null == cameraDevice) return
                        captureSession = cameraCaptureSession
                        updatePreview()
                    }

                    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                        emitError("onConfigureFailed")
                    }

                }, null)
            }
        } catch (e: CameraAccessException) {
            emitError(e.toString())
        }
    }

    private fun updatePreview() {
        if (cameraDevice == null) {
            emitError("updatePreview error, return")
            return
        }

        // CONTROL_MODE_AUTO lets the device run its automatic exposure, focus and white balance
        // routines for the preview.
        captureRequestBuilder?.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        try {
            // The repeating request keeps frames flowing into the texture until the session or
            // device closes. A null builder returns without starting it.
            captureSession?.setRepeatingRequest(captureRequestBuilder?.build() ?: return, null, null)
        } catch (e: CameraAccessException) {
            emitError(e.toString())
        }
    }

    /**
     * Errors are written to the log only.
     */
    private fun emitError(error: String) { LogUtil.e(LOG_TAG, "Error: $error") }

    fun release() {
        cameraDevice?.close()
    }

    fun switchCamera() {
        LogUtil.d(LOG_TAG, "Camera Switched")
        // The current device is closed before openCamera(false) moves cameraId on to the next id
        // and opens it.
        cameraDevice?.close()
        openCamera(false)
    }

    companion object {
        private val LOG_TAG = TechCheckCameraManager::class.java.simpleName
    }
}
