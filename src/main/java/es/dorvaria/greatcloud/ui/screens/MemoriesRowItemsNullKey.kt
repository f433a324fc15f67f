/*
 * Ignores its argument and returns null for every item.
 */
package es.dorvaria.greatcloud.ui.screens

private object MemoriesRowItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
