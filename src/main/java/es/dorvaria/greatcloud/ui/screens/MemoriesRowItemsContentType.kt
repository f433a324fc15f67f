/*
 * Adapts a per-item content type function into an index lookup over items.
 */
package es.dorvaria.greatcloud.ui.screens

private class MemoriesRowItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
