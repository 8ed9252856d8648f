package ua.norsaro.arspace.data

/** Результат мітки: сама мітка, повідомлення та ознака першовідкривача. */
data class MarkResult(val mark: UserMark, val message: String, val pioneer: Boolean)
