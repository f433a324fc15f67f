/*
 * Passes the file's id to onToggleSelect on every call, without checking selection mode.
 */
package es.dorvaria.greatcloud.ui.screens

import es.dorvaria.greatcloud.data.api.FileDto

// Alterna la selección del archivo
class FileToggleSelectAction(private val onToggleSelect: (Long) -> Unit, private val file: FileDto) : () -> Unit {
    override fun invoke() = onToggleSelect(file.id)
}
