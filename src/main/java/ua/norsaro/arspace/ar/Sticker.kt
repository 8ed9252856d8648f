/*
 * Lists the sticker choices, each pairing an emoji with a display title, and passes the shape
 * lookup for each sticker to Stickers.shape.
 */
package ua.norsaro.arspace.ar

enum class Sticker(val emoji: String, val title: String) {
    HEART("❤️", "Серце"), STAR("⭐", "Зірка"), SUN("☀️", "Сонце"), FLOWER("🌸", "Квітка"),
    SMILE("🙂", "Усмішка"), CAT("🐱", "Котик"), CLOUD("☁️", "Хмаринка"), LIGHTNING("⚡", "Блискавка"),
    ARROW("➡️", "Стрілка"), CROWN("👑", "Корона"), NOTE("🎵", "Нота"), MOON("🌙", "Місяць"),
    BALLOON("🎈", "Кулька"), HOUSE("🏠", "Будиночок"), TREE("🌲", "Ялинка"), SPIRAL("🌀", "Спіраль"),
    INFINITY("♾️", "Нескінченність"), PEACE("☮️", "Мир"), WAVE("〰️", "Хвиля"), SPARKLE("✨", "Іскри");

    fun shape(): List<FloatArray> = Stickers.shape(this)
}
