/*
 * Returns key applied to items[index]; an index out of range throws.
 */
package es.dorvaria.greatcloud.ui.screens

class FilesTabItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(
            items[index]
        )
    }
}
