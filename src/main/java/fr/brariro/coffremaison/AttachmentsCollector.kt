/*
 * Wraps a downstream collector so each list of stored attachment entities is re-emitted as display
 * attachments, decrypting the ciphered fields through the view model's crypto.
 */
package fr.brariro.coffremaison

import fr.brariro.coffremaison.data.AttachmentEntity
import kotlinx.coroutines.flow.FlowCollector

internal class AttachmentsCollector(
    private val downstream: FlowCollector<List<Attachment>>,
    private val model: MainViewModel
) : FlowCollector<List<AttachmentEntity>> {
    override suspend fun emit(value: List<AttachmentEntity>) {
        // Name and MIME type decryption errors escape emit, while a title or contractor that fails
        // to decrypt becomes null instead.
        downstream.emit(value.map { entity ->
            Attachment(
                entity,
                model.crypto.decrypt(entity.displayNameCipher),
                model.crypto.decrypt(entity.mimeTypeCipher),
                entity.titleCipher?.let { cipher ->
                    runCatching { model.crypto.decrypt(cipher) }.getOrNull()
                },
                entity.documentDate,
                entity.amountCents,
                entity.contractorCipher?.let { cipher ->
                    runCatching {
                        model.crypto.decrypt(cipher)
                    }.getOrNull()
                }
            )
        })
    }
}
