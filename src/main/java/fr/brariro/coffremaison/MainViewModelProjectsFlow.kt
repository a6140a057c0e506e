/*
 * Turns each upstream list of project rows into projects carrying a decrypted title, emitting one
 * list per upstream list.
 */
package fr.brariro.coffremaison

import fr.brariro.coffremaison.data.ProjectEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelProjectsFlow(
    private val upstream: Flow<List<ProjectEntity>>,
    private val model: MainViewModel
) : Flow<List<Project>> {
    override suspend fun collect(collector: FlowCollector<List<Project>>) {
        // A title that fails to decrypt becomes a fixed placeholder instead of ending collection,
        // so the other rows still appear.
        upstream.collect { entities ->
            val projects = entities.map { entity ->
                Project(
                    entity,
                    runCatching { model.crypto.decrypt(entity.titleCipher) }
                        .getOrElse { "Projet inaccessible" }
                )
            }
            collector.emit(projects)
        }
    }
}
