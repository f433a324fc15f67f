package es.dorvaria.greatcloud.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import es.dorvaria.greatcloud.ui.HomeUiState

// Cabecera de almacenamiento de la lista de archivos
class StorageHeaderItem(private val state: HomeUiState) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The LazyItemScope receiver is unused; the header depends only on state.
        StorageHeader(state)
    }
}
