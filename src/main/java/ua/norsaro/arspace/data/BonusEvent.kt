/*
 * Carries a bonus amount with a title and subtitle. isCollection defaults to false.
 */
package ua.norsaro.arspace.data

data class BonusEvent(val amount: Int, val title: String, val subtitle: String, val isCollection: Boolean = false)
