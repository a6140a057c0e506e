/*
 * Room row for one file attached to a project: display name and type strings, the local file name,
 * an addedAt timestamp, and metadata fields that stay null until filled.
 */
package fr.brariro.coffremaison.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "attachments")
data class AttachmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val projectId: Long,
    val displayNameCipher: String,
    val mimeTypeCipher: String,
    val localFileName: String,
    val addedAt: Long = System.currentTimeMillis(),
    // optional metadata — null = not filled
    val titleCipher: String? = null,
    val documentDate: Long? = null,
    val amountCents: Long? = null,
    val contractorCipher: String? = null,
)
