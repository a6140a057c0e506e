/*
 * Marks the entry's attachment for editing by storing it in shared state, and the cast throws for
 * a non-attachment entry.
 */
package fr.brariro.coffremaison

import androidx.compose.runtime.MutableState

internal class TimelineAttachmentEditAction(
    private val entry: TimelineEntry,
    private val editAttachment: MutableState<Attachment?>,
) : () -> Unit {

    override fun invoke() {
        editAttachment.value = (entry as TimelineAttachment).attachment
    }
}
