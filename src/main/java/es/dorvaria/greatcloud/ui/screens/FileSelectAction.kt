package es.dorvaria.greatcloud.ui.screens

import es.dorvaria.greatcloud.data.api.FileDto
import es.dorvaria.greatcloud.ui.HomeUiState

// Pulsación sobre la fila de archivo: selecciona/deselecciona solo en modo selección
class FileSelectAction(
    private val state: HomeUiState,
    private val onToggleSelect: (Long) -> Unit,
    private val file: FileDto
) : () -> Unit {
    override fun invoke() {
        // The flag comes from the state passed at construction, not from a later copy.
        if (state.selectionActive) onToggleSelect(file.id)
        // En modo normal no hace nada; el borrado se hace con el botón de la fila.
    }
}
