package es.dorvaria.greatcloud.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Cola compartida de archivos para traspasar / subir. Vive en memoria de la app.
 */
object UploadCenter {
    private val _tasks = MutableStateFlow<List<UploadTask>>(emptyList())
    val tasks: StateFlow<List<UploadTask>> = _tasks

    /** Añade tareas saltándose las que ya estén en la cola (por key). */
    fun enqueue(items: List<UploadTask>) {
        if (items.isEmpty()) return
        // update may re-run the lambda on contention, so it must have no side effects.
        _tasks.update { current ->
            val known = current.map { it.key }.toSet()
            // Only keys already in the queue are filtered out; repeated keys inside items are all
            // appended.
            current + items.filter { it.key !in known }
        }
    }

    fun enqueueOne(item: UploadTask) = enqueue(listOf(item))

    fun setState(key: String, state: UploadState, error: String? = null) {
        // An unknown key changes nothing. Leaving error out clears any earlier error.
        _tasks.update { list -> list.map { if (it.key == key) it.copy(state = state, error = error) else it } }
    }

    /** Quita los ya terminados (subidos / omitidos / fallidos), dejando la cola activa. */
    fun clearFinished() {
        // SKIPPED entries are removed too.
        _tasks.update { list -> list.filter { it.state == UploadState.QUEUED || it.state == UploadState.UPLOADING } }
    }

    fun clearAll() {
        _tasks.value = emptyList()
    }

    fun counts(): Triple<Int, Int, Int> {
        val l = _tasks.value
        // SKIPPED tasks fall in none of the three counts.
        val pending = l.count { it.state == UploadState.QUEUED || it.state == UploadState.UPLOADING }
        val done = l.count { it.state == UploadState.DONE }
        val failed = l.count { it.state == UploadState.FAILED }
        return Triple(pending, done, failed)
    }
}
