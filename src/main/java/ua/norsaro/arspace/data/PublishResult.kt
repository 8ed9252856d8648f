/*
 * Pairs a BoardPost with a message and a savedLocally flag.
 */
package ua.norsaro.arspace.data

data class PublishResult(val post: BoardPost, val message: String, val savedLocally: Boolean)
