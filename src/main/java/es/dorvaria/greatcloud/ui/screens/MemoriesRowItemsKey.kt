/*
 * Maps an index to the key of the item there.
 */
package es.dorvaria.greatcloud.ui.screens

private class MemoriesRowItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
