package ua.norsaro.arspace.data

/** Коментар до мітки на дошці */
data class BoardComment(
    val id: String,
    val text: String,
    val date: String,
    val authorName: String,
    val authorEmoji: String,
    val mine: Boolean,
)
