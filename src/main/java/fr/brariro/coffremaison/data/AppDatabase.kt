/*
 * Room database over the project, note and attachment tables, exposing one DAO; schema version 1,
 * not exported.
 */
package fr.brariro.coffremaison.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [ProjectEntity::class, NoteEntity::class, AttachmentEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): CoffreDao
}
