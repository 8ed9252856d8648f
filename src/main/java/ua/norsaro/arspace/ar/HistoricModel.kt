package ua.norsaro.arspace.ar

/** Історична модель будівлі з роками існування. */
data class HistoricModel(
    val id: String,
    val title: String,
    val subtitle: String,
    val architect: String,
    val poiId: String?,
    val startYear: Int,
    val endYear: Int,
    val styleId: String = id, // за замовчуванням збігається з id
    val yearsKnown: Boolean = true,
    val nowYear: Int = 2026,
)
