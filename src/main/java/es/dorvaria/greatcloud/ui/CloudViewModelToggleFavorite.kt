package es.dorvaria.greatcloud.ui

import es.dorvaria.greatcloud.data.api.FileDto

internal suspend fun CloudViewModel.toggleFavoriteItem(file: FileDto) {
    // The new value is flipped from the passed file, not from the current list state.
    val next = !file.favorite
    // A change the server did not accept leaves the lists as they are.
    if (repo.setFavorite(file.id, next).isFailure) return
    val current = _home.value
    _home.value = current.copy(
        media = current.media.map { if (it.id == file.id) it.copy(favorite = next) else it },
        files = current.files.map { if (it.id == file.id) it.copy(favorite = next) else it },
    )
    // With the favorites filter active, an unfavorited item leaves the media list
    if (favoriteFilter() && !next) {
        // State is re-read after the first update so that update's flag change isn't lost; files
        // keep the item.
        val latest = _home.value
        _home.value = latest.copy(
            media = latest.media.filterNot { it.id == file.id },
        )
    }
}
