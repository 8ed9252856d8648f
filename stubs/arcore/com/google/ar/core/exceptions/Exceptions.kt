// Stand-in for the exceptions of ARCore's com.google.ar.core.exceptions that the app catches
// (ARCore is not served by any registry here).
package com.google.ar.core.exceptions

class UnavailableApkTooOldException : Exception()
class UnavailableArcoreNotInstalledException : Exception()
class UnavailableDeviceNotCompatibleException : Exception()
class UnavailableSdkTooOldException : Exception()
class UnavailableUserDeclinedInstallationException : Exception()

class CameraNotAvailableException : Exception()

/** Frame.acquireCameraImage on the stand-in device while no picture is set (system property arcore.camera). */
class NotYetAvailableException : Exception()

/** Session.update() on a session that is not resumed. */
class SessionPausedException : Exception()
