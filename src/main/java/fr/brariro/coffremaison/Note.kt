/*
 * Pairs a stored note row with its decrypted title and body.
 */
package fr.brariro.coffremaison

import fr.brariro.coffremaison.data.NoteEntity

data class Note(
    val entity: NoteEntity,
    val title: String,
    val body: String
)
