package ua.norsaro.arspace.scan

/**
 * Чому зараз не заповнюється scan-об'єм.
 */
enum class ScanIssue {
    /**
     * NONE means nothing currently blocks filling the volume.
     */
    NONE,
    NO_DEPTH_YET,
    EMPTY_ZONE,
    TOO_FAR,
    TOO_CLOSE,
    FEW_FEATURES,
}
