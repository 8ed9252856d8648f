// Stand-in for the exceptions of ARCore's com.google.ar.core.exceptions that the app catches
// (ARCore is not served by any registry here).
package com.google.ar.core.exceptions

class UnavailableApkTooOldException : Exception()
class UnavailableArcoreNotInstalledException : Exception()
class UnavailableDeviceNotCompatibleException : Exception()
class UnavailableSdkTooOldException : Exception()
class UnavailableUserDeclinedInstallationException : Exception()

class CameraNotAvailableException : Exception()

/** The stand-in device gives no camera image and no depth: every acquire throws this. */
class NotYetAvailableException : Exception()

/** Session.update() on a session that is not resumed. */
class SessionPausedException : Exception()
