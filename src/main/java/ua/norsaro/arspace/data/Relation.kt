/*
 * Names three relation states, with ordinals in the order FRIEND, SENT, INCOMING.
 */
package ua.norsaro.arspace.data

enum class Relation {
    FRIEND,
    SENT,
    INCOMING
}
