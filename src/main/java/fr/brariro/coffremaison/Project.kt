/*
 * Pairs a stored project row with a separately supplied title string.
 */
package fr.brariro.coffremaison

import fr.brariro.coffremaison.data.ProjectEntity

data class Project(val entity: ProjectEntity, val title: String)
