/*
 * Deletes each id through the repository in order, then clears selection, refreshes and reports
 * ids.size.
 */
package es.dorvaria.greatcloud.ui

internal suspend fun CloudViewModel.deleteSelectedItems(ids: List<Long>) {
    ids.forEach { id ->
        repo.deleteFile(id)
    }
    clearSelection()
    refresh()
    _home.value = _home.value.copy(message = "${ids.size} elemento(s) movido(s) a la papelera")
}
