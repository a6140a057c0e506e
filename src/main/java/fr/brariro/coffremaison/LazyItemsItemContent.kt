/*
 * Draws the timeline row at a given list index as either a note card or an attachment card. An
 * attachment row gets its own state, filled by a launched effect and read by the card body. A
 * click on the row sets the shared image or PDF selection, and the note and edit states are passed
 * through to the card bodies.
 */
package fr.brariro.coffremaison

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class LazyItemsItemContent(
    private val items: List<Any?>,
    private val vm: MainViewModel,
    private val edit: MutableState<Note?>,
    private val remove: MutableState<Note?>,
    private val selectedImage: MutableState<Attachment?>,
    private val selectedPdf: MutableState<Attachment?>,
    private val editAttachment: MutableState<Attachment?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if items holds anything other than TimelineEntry
        // values.
        val entry = items[index] as TimelineEntry
        when (entry) {
        is TimelineNote -> Card(content = TimelineNoteCardBody(entry, edit, remove))
        is TimelineAttachment -> {
                // Keyed by attachment id, so a row that comes to show a different attachment
                // starts again from null instead of keeping the previous value.
                val attachmentState = remember(entry.attachment.entity.id) { mutableStateOf<Attachment?>(null) }
                // Restarts only when the id changes, and gets the same state object the card body
                // reads.
                LaunchedEffect(entry.attachment.entity.id) {
                    TimelineAttachmentEffect(vm, entry, attachmentState)
                }
                // Rebuilt only when entry changes by equality, so the clickable modifier keeps the
                // same handler across recompositions.
                val attachmentClick = remember(entry) {
                    TimelineAttachmentClickAction(
                        entry = entry,
                        selectedImage = selectedImage,
                        selectedPdf = selectedPdf,
                    )
                }
                Card(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = attachmentClick),
                    content = TimelineAttachmentCardBody(
                        entry = entry,
                        vm = vm,
                        attachmentState = attachmentState,
                        editAttachment = editAttachment,
                    )
                )
        }
        }
    }
}
