/*
 * A content-type function that returns null for every item it is given.
 */
package ua.norsaro.arspace.ui.ar

private val NullContentType: (Any?) -> Any? = { null }
