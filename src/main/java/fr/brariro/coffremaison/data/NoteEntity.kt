/*
 * Room row for a project note. updatedAt defaults to construction time, and copy() keeps the old
 * value unless given a new one.
 */
package fr.brariro.coffremaison.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val projectId: Long,
    val titleCipher: String,
    val bodyCipher: String,
    val updatedAt: Long = System.currentTimeMillis(),
)
