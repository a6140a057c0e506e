/*
 * Pairs an AttachmentEntity with its display name, MIME type and optional title, date, amount in
 * cents and contractor.
 */
package fr.brariro.coffremaison

import fr.brariro.coffremaison.data.AttachmentEntity

data class Attachment(
    val entity: AttachmentEntity,
    val displayName: String,
    val mimeType: String,
    val title: String? = null,
    val documentDate: Long? = null,
    val amountCents: Long? = null,
    val contractor: String? = null
)
