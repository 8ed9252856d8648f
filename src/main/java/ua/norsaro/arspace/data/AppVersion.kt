package ua.norsaro.arspace.data

/** Опублікована версія застосунку з посиланнями на повну та lite-збірку. */
data class AppVersion(
    val versionName: String?,
    val versionCode: Int?,
    val notes: String,
    val fullUrl: String,
    val liteUrl: String,
)
