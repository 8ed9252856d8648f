package ua.norsaro.arspace.ar.gl

/**
 * Kinds of environment effects drawn by [EffectsRenderer]; the ordinal is passed to the
 * shader as u_Kind.
 */
enum class FxKind(val title: String, val emoji: String) {
    /**
     * The ordinal selects the shader branch, so inserting or reordering entries changes what each
     * kind draws.
     */
    SNOW("Сніг", "❄️"),
    RAIN("Дощ", "🌧"),
    FIREFLIES("Світлячки", "✨"),
    PETALS("Пелюстки сакури", "🌸"),
    BUBBLES("Мильні бульбашки", "🫧"),
    CONFETTI("Конфеті", "🎉"),
    AURORA("Північне сяйво", "🌌"),
    STARFALL("Зорепад", "🌠"),
    EMBERS("Іскри вогнища", "🔥"),
    HEARTS("Сердечка", "💕")
}
