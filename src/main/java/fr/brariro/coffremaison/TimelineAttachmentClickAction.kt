/*
 * Handles a click on an attachment row by putting the attachment into the image or the PDF
 * selection state.
 */
package fr.brariro.coffremaison

import androidx.compose.runtime.MutableState

internal class TimelineAttachmentClickAction(
    private val entry: TimelineEntry,
    private val selectedImage: MutableState<Attachment?>,
    private val selectedPdf: MutableState<Attachment?>,
) : () -> Unit {

    override fun invoke() {
        val attachment = (entry as TimelineAttachment).attachment
        // Any other MIME type, for example "text/plain", goes to the PDF state.
        if (attachment.mimeType.startsWith("image/")) {
            selectedImage.value = attachment
        } else {
            selectedPdf.value = attachment
        }
    }
}
