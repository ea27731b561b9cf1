/*
 * Abstract base for AndroidViewModels typed by their repository. Construction calls initViewModel
 * and then initRepository, and activityOnStart and activityOnStop are empty hooks.
 */
package com.taldavo.android.member.mvvm.base.viewmodel

import android.app.Application
import android.hardware.camera2.CameraAccessException

import androidx.lifecycle.AndroidViewModel

import com.taldavo.android.member.mvvm.base.api.BaseRepository

abstract class BaseAndroidViewModel<R: BaseRepository> @Throws(CameraAccessException::class) constructor(application: Application) : AndroidViewModel(application) {

    @Throws(CameraAccessException::class)
    protected abstract fun initViewModel(application: Application)
    protected abstract fun initRepository()

    /**
     * Nothing here assigns it, so reading it before a subclass does throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mRepo: R

    init {
        initViewModel(application)
        initRepository()
    }

    open fun activityOnStart() {}

    open fun activityOnStop() {}

}
