/*
 * Defines the six modes an AR session can be in, including three scan stages.
 */
package ua.norsaro.arspace.ar

enum class ArMode { EXPLORE, SCAN_SETUP, SCANNING, SCAN_REVIEW, PLACING, DRAW }
