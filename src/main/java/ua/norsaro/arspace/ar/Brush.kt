package ua.norsaro.arspace.ar

/** Тип «кисти» для рисования: короткий [id], название и эмодзи. */
enum class Brush(val id: String, val title: String, val emoji: String) {
  NEON("neon", "Неон", "✨"),
  MARKER("marker", "Маркер", "🖍"),
  DOTS("dots", "Крапки", "⚫"),
  DASH("dash", "Пунктир", "➖"),
  SPRAY("spray", "Спрей", "💨"),
  GLOW("glow", "Сяйво", "🌟");

  companion object {
    /**
     * A null or unknown id falls back to NEON, so lookup never fails.
     */
    fun of(id: String?): Brush = entries.firstOrNull { it.id == id } ?: NEON
  }
}
