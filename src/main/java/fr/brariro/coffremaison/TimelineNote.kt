/*
 * Adapts a note into a timeline entry timed by its updatedAt.
 */
package fr.brariro.coffremaison

data class TimelineNote(val note: Note) : TimelineEntry {
    override val time: Long
        get() = note.entity.updatedAt
}
