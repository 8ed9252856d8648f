/*
 * Pairs each mark visibility level with its API string, a Ukrainian label and an emoji.
 */
package ua.norsaro.arspace.data

/** Хто бачить твою позначку. */
enum class MarkVisibility(val api: String, val title: String, val emoji: String) {
    PRIVATE("private", "Лише я", "🔒"),
    FRIENDS("friends", "Друзі", "👥"),
    PUBLIC("public", "Усі", "🌍");

    companion object {
        /**
         * Null or unrecognised API strings fall back to FRIENDS.
         */
        fun of(s: String?) = values().firstOrNull { it.api == s } ?: FRIENDS
    }
}
