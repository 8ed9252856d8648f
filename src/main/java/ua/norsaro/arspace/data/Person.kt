package ua.norsaro.arspace.data

/** Одна людина з її статистикою; [relation] може бути відсутнім (null). */
data class Person(
    val id: String, val name: String, val emoji: String,
    val level: Int, val bonuses: Int, val discovered: Int,
    val scans: Int, val pioneer: Int, val active: String, val marks: Int,
    val isMe: Boolean = false, val relation: Relation? = null
)
