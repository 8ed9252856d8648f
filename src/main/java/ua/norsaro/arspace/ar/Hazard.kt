package ua.norsaro.arspace.ar

/**
 * Небезпека поруч: тип, відстань у метрах ([distanceM]) і чи точка поза зоною (`outside`).
 */
data class Hazard(val kind: HazardKind, val distanceM: Float, val outside: Boolean = false)
