/*
 * Looks up items[index] and returns contentType for it; an out-of-range index throws.
 */
package es.dorvaria.greatcloud.ui.screens

class FilesTabItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
