// Stand-in for ARCore's com.google.ar.core.ArCoreApk (ARCore is not served by any registry here):
// the stand-in device supports AR and has "Google Play Services for AR" installed.
package com.google.ar.core

import android.app.Activity
import android.content.Context

class ArCoreApk private constructor() {

    enum class Availability(val isTransient: Boolean, val isUnsupported: Boolean) {
        SUPPORTED_INSTALLED(false, false),
    }

    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    fun checkAvailability(context: Context): Availability = Availability.SUPPORTED_INSTALLED

    fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus =
        InstallStatus.INSTALLED

    companion object {
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance(): ArCoreApk = instance
    }
}
