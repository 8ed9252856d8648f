package ua.norsaro.arspace.data

/** Друзі та запити в обидва боки; за замовчуванням — порожньо. */
data class FriendsState(
    val friends: List<Person> = emptyList(),
    val incoming: List<Person> = emptyList(),
    val outgoing: List<Person> = emptyList(),
)
