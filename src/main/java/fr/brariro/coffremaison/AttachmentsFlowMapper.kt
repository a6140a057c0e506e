/*
 * Lazily maps a flow of stored attachment lists to display attachments: nothing runs until
 * collect, which subscribes to the source with an AttachmentsCollector feeding the caller's
 * collector.
 */
package fr.brariro.coffremaison

import fr.brariro.coffremaison.data.AttachmentEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Transforme les pièces jointes persistées en modèles d'affichage. */
internal class AttachmentsFlowMapper(
    private val flow: Flow<List<AttachmentEntity>>,
    private val model: MainViewModel
) : Flow<List<Attachment>> {
    override suspend fun collect(collector: FlowCollector<List<Attachment>>) {
        flow.collect(AttachmentsCollector(collector, model))
    }
}
