package es.dorvaria.greatcloud.ui

import es.dorvaria.greatcloud.data.OfflineStore
import es.dorvaria.greatcloud.data.api.FileDto

/**
 * Pins each file for offline use, counting only pins that return true, then clears the selection
 * and reports that count.
 */
internal suspend fun CloudViewModel.pinSelectedItemsOffline(files: List<FileDto>) {
    val count = files.count { file -> OfflineStore.pin(getApplication(), file) }
    clearSelection()
    _home.value = _home.value.copy(message = "$count archivo(s) disponible(s) sin conexion")
}
