/*
 * Common type for timeline items; sealed, so implementations stay in this package.
 */
package fr.brariro.coffremaison

sealed interface TimelineEntry {
    val time: Long
}
