/*
 * Gives the app one shared entry point to a cloud-storage server, combining the SessionStore, a
 * lazily built ApiService and a JSON snapshot file in app storage. Each network method gets its
 * service from ensureApi, which rebuilds it whenever the stored server URL or token no longer
 * matches the cached pair. Every call except existingClientIds is wrapped in runCatching, so
 * failures come back as a failed Result instead of a thrown exception. Login and register call a
 * tokenless service, store the returned token and null out api so the next call builds an
 * authenticated client. The snapshot methods swallow every exception.
 */
package es.dorvaria.greatcloud.data

import android.content.Context
import android.os.Build

import com.google.gson.Gson

import es.dorvaria.greatcloud.BuildConfig
import es.dorvaria.greatcloud.data.api.ApiClient
import es.dorvaria.greatcloud.data.api.ApiService
import es.dorvaria.greatcloud.data.api.CheckRequest
import es.dorvaria.greatcloud.data.api.CreateShareRequest
import es.dorvaria.greatcloud.data.api.DeviceInfo
import es.dorvaria.greatcloud.data.api.FavoriteRequest
import es.dorvaria.greatcloud.data.api.FileDto
import es.dorvaria.greatcloud.data.api.LoginRequest
import es.dorvaria.greatcloud.data.api.MemoryGroupDto
import es.dorvaria.greatcloud.data.api.RegisterRequest
import es.dorvaria.greatcloud.data.api.ShareDto
import es.dorvaria.greatcloud.data.api.SingleShareRequest
import es.dorvaria.greatcloud.data.api.StatsDto
import es.dorvaria.greatcloud.data.api.VersionResponse

import java.io.File

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/** Repositorio de la app: sesión, API y utilidades sobre el cliente REST. */
class CloudRepository private constructor(private val appContext: Context) {

    /**
     * Public, so callers read and change the same session data that ensureApi checks on every
     * call.
     */
    val session = SessionStore(appContext)
    private val gson = Gson()

    /**
     * Null until the first ensureApi call; login, register and logout set it back to null to force
     * a rebuild.
     */
    @Volatile private var api: ApiService? = null
    /**
     * Read lazily by the lambda given to ApiClient.service, and by currentToken without
     * suspending.
     */
    @Volatile private var cachedToken: String? = null
    /**
     * The starting value decides nothing, because api is still null on the first ensureApi call
     * and that alone forces a build.
     */
    @Volatile private var cachedBaseUrl: String = "https://storage.example"

    /**
     * Reads server and token from the session on each call, so switching the server from one URL
     * to another rebuilds the client on the next request.
     */
    private suspend fun ensureApi(): ApiService {
        val url = session.server()
        val token = session.token()
        if (api == null || url != cachedBaseUrl || token != cachedToken) {
            cachedBaseUrl = url
            cachedToken = token
            // The lambda reads the field rather than the local token, so the existing service sees
            // a later change such as logout setting it to null.
            api = ApiClient.service(url) { cachedToken }
        }
        return api!!
    }

    /** Token en memoria, sin suspender. */
    fun currentToken(): String? = cachedToken

    suspend fun baseUrl(): String = session.server()

    // ---- Sesión ----
    suspend fun login(username: String, password: String): Result<Unit> = runCatching {
        val base = session.server()
        // No session exists yet, so the token supplier returns null.
        val service = ApiClient.service(base) { null }
        val response = service.login(
            LoginRequest(
                login = username,
                password = password,
                device = DeviceInfo(
                    deviceId = session.deviceId(),
                    model = Build.MANUFACTURER + " " + Build.MODEL,
                    appVersion = BuildConfig.VERSION_NAME
                )
            )
        )
        val body = response.body()
        // Fails on a non-2xx status, a missing body, ok false or a missing token. The server's own
        // error text is preferred over the fixed message.
        if (!response.isSuccessful || body == null || !body.ok || body.token == null) {
            throw Exception(body?.error ?: "No se pudo iniciar sesion")
        }
        // A reply without user throws here, and runCatching turns that into a failed Result.
        session.saveSession(body.token, body.user!!.username, body.user.displayName)
        cachedToken = body.token
        // Forces ensureApi to build a new client with the fresh token on the next call.
        api = null
    }

    suspend fun register(
        username: String,
        email: String,
        password: String,
        displayName: String
    ): Result<Unit> = runCatching {
        val base = session.server()
        val service = ApiClient.service(base) { null }
        val response = service.register(
            RegisterRequest(
                username = username,
                email = email,
                password = password,
                displayName = displayName
            )
        )
        val body = response.body()
        if (!response.isSuccessful || body == null || !body.ok || body.token == null) {
            throw Exception(body?.error ?: "No se pudo crear la cuenta")
        }
        // Same rules as login: an accepted reply must carry both token and user.
        session.saveSession(body.token, body.user!!.username, body.user.displayName)
        cachedToken = body.token
        api = null
    }

    /**
     * Clears the stored session as well as the in-memory token and client.
     */
    suspend fun logout() {
        session.clear()
        cachedToken = null
        api = null
    }

    /**
     * A stored token that is blank counts as logged out.
     */
    suspend fun isLoggedIn(): Boolean = !session.token().isNullOrBlank()

    // ---- Lecturas ----
    suspend fun stats(): Result<StatsDto> = runCatching {
        // An error reply without a body, or a body without stats, becomes a failure.
        ensureApi().stats().body()?.stats ?: throw Exception("Sin datos")
    }

    suspend fun listFiles(
        kind: String,
        limit: Int = 60,
        offset: Int = 0,
        favorite: Boolean = false,
        sort: String? = null,
        order: String? = null,
        filter: String? = null
    ): Result<List<FileDto>> = runCatching {
        // A missing body yields an empty list, so a failed request reads the same as an empty
        // result.
        ensureApi().listFiles(
            kind = kind,
            limit = limit,
            offset = offset,
            favorite = if (favorite) 1 else null,
            sort = sort,
            order = order,
            filter = filter
        ).body()?.files ?: emptyList()
    }

    /** Archivos que están en la papelera. */
    suspend fun listTrash(limit: Int = 200, offset: Int = 0): Result<List<FileDto>> = runCatching {
        ensureApi().listTrash(limit, offset).body()?.files ?: emptyList()
    }

    suspend fun memories(): Result<List<MemoryGroupDto>> = runCatching {
        ensureApi().memories().body()?.memories ?: emptyList()
    }

    suspend fun deleteFile(id: Long): Result<Unit> = runCatching {
        val body = ensureApi().deleteFile(id).body()
        // The safe call covers both a missing body and ok being false.
        if (body?.ok != true) throw Exception("No se pudo borrar")
    }

    /** Borrado permanente de un archivo ya en la papelera. */
    suspend fun deleteFilePermanent(id: Long): Result<Unit> = runCatching {
        val body = ensureApi().deleteFilePermanent(id).body()
        if (body?.ok != true) throw Exception("No se pudo borrar")
    }

    /** Restaura un archivo de la papelera. */
    suspend fun restoreFile(id: Long): Result<Unit> = runCatching {
        val body = ensureApi().restoreFile(id).body()
        if (body?.ok != true) throw Exception("No se pudo restaurar")
    }

    /** Vacía por completo la papelera. */
    suspend fun emptyTrash(): Result<Unit> = runCatching {
        val body = ensureApi().emptyTrash().body()
        if (body?.ok != true) throw Exception("No se pudo vaciar la papelera")
    }

    /** Marca/desmarca un archivo como favorito. Devuelve el nuevo estado. */
    suspend fun setFavorite(id: Long, favorite: Boolean): Result<Boolean> = runCatching {
        val body = ensureApi().setFavorite(id, FavoriteRequest(favorite)).body()
        if (body?.ok != true) throw Exception("No se pudo cambiar el favorito")
        // When an accepted reply lacks the field, this returns the requested state.
        body.favorite ?: favorite
    }

    /**
     * Crea un enlace de compartir para un único archivo. Una contraseña en blanco
     * se envía como nula.
     */
    suspend fun shareFile(id: Long, password: String?, expiresInDays: Int?): Result<ShareDto> =
        runCatching {
            val body = ensureApi().shareFile(
                id,
                SingleShareRequest(
                    password = password?.takeIf { it.isNotBlank() },
                    expiresInDays = expiresInDays
                )
            ).body()
            // Uses the server's error text when the body has one, otherwise the fixed message.
            body?.share ?: throw Exception(body?.error ?: "No se pudo crear el enlace")
        }

    /** Crea un enlace de compartir con título, contraseña y caducidad opcionales. */
    suspend fun createShare(
        fileIds: List<Long>,
        title: String?,
        password: String?,
        expiresInDays: Int?
    ): Result<ShareDto> = runCatching {
        // Blank title and password are both sent as null.
        val body = ensureApi().createShare(
            CreateShareRequest(
                fileIds = fileIds,
                title = title?.takeIf { it.isNotBlank() },
                password = password?.takeIf { it.isNotBlank() },
                expiresInDays = expiresInDays
            )
        ).body()
        body?.share ?: throw Exception(body?.error ?: "No se pudo crear el enlace")
    }

    /** Lista todos los enlaces de compartir del usuario. */
    suspend fun listShares(): Result<List<ShareDto>> = runCatching {
        ensureApi().listShares().body()?.shares ?: emptyList()
    }

    /** Revoca un enlace de compartir. */
    suspend fun revokeShare(id: Long): Result<Unit> = runCatching {
        val body = ensureApi().revokeShare(id).body()
        if (body?.ok != true) throw Exception("No se pudo revocar")
    }

    // ---- Subida ----

    /**
     * Sube un archivo. [clientId] y [takenAt] solo se envían como campos del
     * formulario cuando no son nulos.
     */
    suspend fun uploadFile(
        file: File,
        mimeType: String?,
        clientId: String?,
        takenAt: String?
    ): Result<Boolean> = runCatching {
        // With no MIME type known, the file is sent as a generic byte stream.
        val media = (mimeType ?: "application/octet-stream").toMediaType()
        // The file goes in the form field named "files" under its own file name.
        val part = MultipartBody.Part.createFormData("files", file.name, file.asRequestBody(media))
        val cid = clientId?.let { MultipartBody.Part.createFormData("clientId", it) }
        val tid = takenAt?.let { MultipartBody.Part.createFormData("takenAt", it) }
        val response = ensureApi().upload(part, cid, tid)
        val body = response.body()
        // Requires both a 2xx status and ok true. The message falls back to the HTTP code, for
        // example "Error al subir (413)".
        if (!response.isSuccessful || body?.ok != true) {
            throw Exception(body?.error ?: "Error al subir (${response.code()})")
        }
        // Success always yields true; every failure is carried by the Result instead.
        true
    }

    /** Devuelve el subconjunto de [ids] que ya existen en la cuenta. */
    suspend fun existingClientIds(ids: List<String>): Set<String> {
        // An empty list returns at once without a request.
        if (ids.isEmpty()) return emptySet()
        return runCatching {
            ensureApi().check(CheckRequest(ids)).body()?.existing?.toSet() ?: emptySet()
        }.getOrDefault(emptySet())
    }

    // ---- Actualizaciones ----
    suspend fun checkUpdate(): Result<VersionResponse> = runCatching {
        // Sends the installed version code; a missing body becomes a failure.
        ensureApi().appVersion(BuildConfig.VERSION_CODE).body() ?: throw Exception("Sin respuesta")
    }

    /** Resuelve una ruta relativa contra el servidor base. */
    suspend fun absoluteUrl(path: String): String {
        val base = session.server().trimEnd('/')
        return if (path.startsWith("http")) path else base + path
    }

    // ---- Caché local ----
    private fun cacheFile(): File = File(appContext.filesDir, "home_cache.json")

    fun saveSnapshot(snap: CachedSnapshot) {
        try {
            // Write errors are ignored; the snapshot is simply missing or stale afterwards.
            cacheFile().writeText(gson.toJson(snap))
        } catch (e: Exception) {
        }
    }

    fun loadSnapshot(): CachedSnapshot? = try {
        val f = cacheFile()
        // A missing file yields null, and a read or parse error yields null through the catch.
        if (!f.exists()) null else gson.fromJson(f.readText(), CachedSnapshot::class.java)
    } catch (e: Exception) {
        null
    }

    fun clearSnapshot() {
        try {
            // The Boolean result of delete is ignored.
            cacheFile().delete()
        } catch (e: Exception) {
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: CloudRepository? = null

        /**
         * Double-checked locking creates the single instance. It keeps the application context, so
         * the repository does not hold a reference to an Activity.
         */
        fun get(context: Context): CloudRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: CloudRepository(context.applicationContext).also { INSTANCE = it }
            }
    }
}
