/*
 * Deletes the entry's attachment through the view model, and the cast throws for a non-attachment
 * entry.
 */
package fr.brariro.coffremaison

internal class TimelineAttachmentDeleteAction(
    private val vm: MainViewModel,
    private val entry: TimelineEntry,
) : () -> Unit {

    override fun invoke() {
        vm.deleteAttachment((entry as TimelineAttachment).attachment)
    }
}
