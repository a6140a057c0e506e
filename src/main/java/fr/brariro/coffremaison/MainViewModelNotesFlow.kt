/*
 * Turns each upstream list of note rows into notes whose title and body are decrypted by the view
 * model's crypto, emitting one list per upstream list.
 */
package fr.brariro.coffremaison

import fr.brariro.coffremaison.data.NoteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelNotesFlow(
    private val upstream: Flow<List<NoteEntity>>,
    private val model: MainViewModel
) : Flow<List<Note>> {
    override suspend fun collect(collector: FlowCollector<List<Note>>) {
        // A decrypt exception is not caught here, so it ends collection.
        upstream.collect { entities ->
            val notes = entities.map { entity ->
                Note(
                    entity = entity,
                    title = model.crypto.decrypt(entity.titleCipher),
                    body = model.crypto.decrypt(entity.bodyCipher)
                )
            }
            collector.emit(notes)
        }
    }
}
