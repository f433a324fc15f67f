/*
 * Wraps a delete callback and one file so that invoking it passes that file's id.
 */
package es.dorvaria.greatcloud.ui.screens

import es.dorvaria.greatcloud.data.api.FileDto

// Acción de borrado de archivo
class FileDeleteAction(private val onDelete: (Long) -> Unit, private val file: FileDto) : () -> Unit {
    override fun invoke() {
        onDelete(file.id)
    }
}
