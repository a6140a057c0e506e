/*
 * Room data access for projects, notes and attachments. The Flow queries re-emit whenever their
 * table changes, and the Once variants return one snapshot to a suspending caller.
 */
package fr.brariro.coffremaison.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CoffreDao {
    @Query("SELECT * FROM projects ORDER BY updatedAt DESC")
    fun projects(): Flow<List<ProjectEntity>>

    /**
     * Only rows whose projectId matches, newest first.
     */
    @Query("SELECT * FROM notes WHERE projectId = :id ORDER BY updatedAt DESC")
    fun notes(id: Long): Flow<List<NoteEntity>>

    @Query("SELECT * FROM attachments WHERE projectId = :id ORDER BY addedAt DESC")
    fun attachments(id: Long): Flow<List<AttachmentEntity>>
 
    /**
     * Returns the generated row id, since id defaults to 0 for autogeneration.
     */
    @Insert suspend fun addProject(project: ProjectEntity): Long
    @Update suspend fun updateProject(project: ProjectEntity)
    /**
     * Matches by primary key and removes only the project row, because no foreign key ties notes
     * or attachments to it.
     */
    @Delete suspend fun deleteProject(project: ProjectEntity)
    @Insert suspend fun addNote(note: NoteEntity)
    @Update suspend fun updateNote(note: NoteEntity)
    @Delete suspend fun deleteNote(note: NoteEntity)
    @Insert suspend fun addAttachment(attachment: AttachmentEntity): Long
    @Update suspend fun updateAttachment(attachment: AttachmentEntity)
    @Delete suspend fun deleteAttachment(attachment: AttachmentEntity)

    // One-shot lookups
    @Query("SELECT * FROM projects ORDER BY updatedAt DESC")
    suspend fun projectsOnce(): List<ProjectEntity>

    /**
     * Returns null when no project has this id.
     */
    @Query("SELECT * FROM projects WHERE id = :id")
    suspend fun projectOnce(id: Long): ProjectEntity?

    @Query("SELECT * FROM notes WHERE projectId = :id")
    suspend fun notesOnce(id: Long): List<NoteEntity>

    /**
     * Like notesOnce, this has no ORDER BY, so row order is not fixed.
     */
    @Query("SELECT * FROM attachments WHERE projectId = :id")
    suspend fun attachmentsOnce(id: Long): List<AttachmentEntity>
}
