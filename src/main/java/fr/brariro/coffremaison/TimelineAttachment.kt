/*
 * Adapts an attachment into a timeline entry timed by its addedAt.
 */
package fr.brariro.coffremaison

data class TimelineAttachment(val attachment: Attachment) : TimelineEntry {
    override val time: Long
        get() = attachment.entity.addedAt
}
