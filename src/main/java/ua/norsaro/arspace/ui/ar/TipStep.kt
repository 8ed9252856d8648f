package ua.norsaro.arspace.ui.ar

/** Покрокова підказка. */
data class TipStep(val key: String, val title: String, val text: String)
