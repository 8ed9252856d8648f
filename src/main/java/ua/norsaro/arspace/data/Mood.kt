package ua.norsaro.arspace.data

/** Настрій (емодзі й текст), залишений біля точки [poiId] у момент [time]. */
data class Mood(val poiId: String, val emoji: String, val text: String, val time: Long)
