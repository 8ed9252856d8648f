package ua.norsaro.arspace.ar

/** Why a share is being made. */
enum class SharePurpose { PUBLISH, AUTOSAVE, UPDATE, REFINE, EDIT }
