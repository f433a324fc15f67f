package es.dorvaria.greatcloud.ui.screens

import es.dorvaria.greatcloud.data.api.FileDto

/** Qué se quiere compartir: un archivo concreto o la selección. */
internal sealed interface ShareRequest {
    /**
     * Selection carries no data, so one object serves every request.
     */
    data class One(val file: FileDto) : ShareRequest
    data object Selection : ShareRequest
}
