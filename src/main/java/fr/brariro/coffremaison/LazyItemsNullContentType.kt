package fr.brariro.coffremaison

/** Type de contenu par défaut des éléments de la LazyColumn de la timeline : aucun (null). */
internal object LazyItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
