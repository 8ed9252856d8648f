package ua.norsaro.arspace.ar

/** Scan detail presets: display title, divisor and sample count. */
enum class ScanQuality(val title: String, val divisor: Float, val samples: Int) {
    /**
     * Each step up raises both values: divisor 60 to 90 to 150, samples 5000 to 9000 to 20000.
     */
    FAST("Швидко", 60f, 5000),
    STANDARD("Стандарт", 90f, 9000),
    HIGH("Детально", 150f, 20000),
}
