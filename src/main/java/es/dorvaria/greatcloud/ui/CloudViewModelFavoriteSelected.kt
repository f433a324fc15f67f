/*
 * Calls setFavorite for each id in sequence, keeps the ids whose result succeeded, then rewrites
 * the home state once.
 */
package es.dorvaria.greatcloud.ui

internal suspend fun CloudViewModel.favoriteSelectedItems(ids: List<Long>, favorite: Boolean) {
    // Only the files the server accepted change.
    val applied = ids.filter { id ->
        repo.setFavorite(id, favorite).isSuccess
    }
    val current = _home.value
    // One assignment updates both lists, the message and the selection, and the message shows even
    // when applied is empty.
    _home.value = current.copy(
        media = current.media.map { item -> if (item.id in applied) item.copy(favorite = favorite) else item },
        files = current.files.map { item -> if (item.id in applied) item.copy(favorite = favorite) else item },
        message = if (favorite) "Anadido a favoritos" else "Quitado de favoritos",
        selectedIds = emptySet(),
    )
}
