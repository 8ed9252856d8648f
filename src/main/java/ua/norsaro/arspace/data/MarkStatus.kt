/*
 * Four possible states of a mark, with no behaviour attached.
 */
package ua.norsaro.arspace.data

enum class MarkStatus { ACTIVE, PENDING, HIDDEN, BLOCKED }
