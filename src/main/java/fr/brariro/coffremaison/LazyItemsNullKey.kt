package fr.brariro.coffremaison

/** Clé par défaut des éléments de la LazyColumn de la timeline : aucune clé (null). */
internal object LazyItemsNullKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
