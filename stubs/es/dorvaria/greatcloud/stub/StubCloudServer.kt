/*
 * Stand-in for the user's own GreatCloud server (which can't be had here): a small working
 * replacement of the REST API that the app calls through data/api/ApiService.kt, plus the file,
 * thumbnail and share links it hands out. Everything lives in memory while it runs. Tests and the
 * start command run it in-process on a free loopback port; main() runs it alone:
 *   StubCloudServer <port> [versionCode versionName apkUrl mandatory changelog]
 */
package es.dorvaria.greatcloud.stub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import es.dorvaria.greatcloud.data.api.AuthResponse
import es.dorvaria.greatcloud.data.api.CheckRequest
import es.dorvaria.greatcloud.data.api.CheckResponse
import es.dorvaria.greatcloud.data.api.CreateShareRequest
import es.dorvaria.greatcloud.data.api.FavoriteRequest
import es.dorvaria.greatcloud.data.api.FavoriteResponse
import es.dorvaria.greatcloud.data.api.FileDto
import es.dorvaria.greatcloud.data.api.FileListResponse
import es.dorvaria.greatcloud.data.api.LoginRequest
import es.dorvaria.greatcloud.data.api.MemoriesResponse
import es.dorvaria.greatcloud.data.api.MemoryGroupDto
import es.dorvaria.greatcloud.data.api.RegisterRequest
import es.dorvaria.greatcloud.data.api.ShareDto
import es.dorvaria.greatcloud.data.api.ShareListResponse
import es.dorvaria.greatcloud.data.api.ShareResponse
import es.dorvaria.greatcloud.data.api.SimpleResponse
import es.dorvaria.greatcloud.data.api.SingleShareRequest
import es.dorvaria.greatcloud.data.api.StatsDto
import es.dorvaria.greatcloud.data.api.StatsResponse
import es.dorvaria.greatcloud.data.api.UploadResponse
import es.dorvaria.greatcloud.data.api.UserDto
import es.dorvaria.greatcloud.data.api.VersionResponse
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.imageio.ImageIO
import okhttp3.MultipartReader
import okio.Buffer

class StubCloudServer(
    /** Quota of every new account. */
    var quotaBytes: Long = 1024L * 1024 * 1024,
    /** The version published to api/app/version; null: no update. */
    var latest: Latest? = null,
) {
    data class Latest(val code: Int, val name: String, val apkUrl: String, val mandatory: Boolean, val changelog: String?)

    class Account(val id: Long, val username: String, val email: String, val password: String, val displayName: String?, val quotaBytes: Long)

    class StoredFile(
        val id: Long, val owner: Long, val name: String, val mimeType: String, val kind: String,
        val bytes: ByteArray, val sha256: String, val clientId: String?, val takenAt: String?, val createdAt: String,
        val thumb: ByteArray?, var favorite: Boolean = false, var trashedAt: String? = null,
    )

    class Share(
        val id: Long, val owner: Long, val token: String, val title: String?, val password: String?,
        val expiresAt: LocalDateTime?, val fileIds: List<Long>, val createdAt: String, var views: Int = 0,
    )

    private val gson = Gson()
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val accounts = mutableListOf<Account>()
    private val sessions = mutableMapOf<String, Account>()
    val files = mutableListOf<StoredFile>()
    private val shares = mutableListOf<Share>()
    private var nextId = 1L
    private val server: HttpServer = HttpServer.create()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { ex ->
            try {
                synchronized(this) { handle(ex) }
            } catch (e: Exception) {
                send(ex, 500, SimpleResponse(false, e.toString()))
            } finally {
                ex.close()
            }
        }
    }

    fun start(port: Int = 0): StubCloudServer {
        server.bind(InetSocketAddress("127.0.0.1", port), 0)
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val method = ex.requestMethod
        when {
            path == "/api/auth/register" -> return send(ex, 200, register(read(ex, RegisterRequest::class.java)))
            path == "/api/auth/login" -> return send(ex, 200, login(read(ex, LoginRequest::class.java)))
            path.startsWith("/s/") -> return openShare(ex, path.removePrefix("/s/"), query["password"])
        }
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
            ?: return send(ex, 401, SimpleResponse(false, "No autorizado"))
        val id = Regex("/(?:api/files|api/shares|f|t)/(\\d+).*").matchEntire(path)?.groupValues?.get(1)?.toLong()
        val own = files.filter { it.owner == user.id }
        val file = own.firstOrNull { it.id == id }
        when {
            path == "/api/app/version" -> send(ex, 200, version(query["versionCode"]?.toInt() ?: 0))
            path == "/api/files/check" -> {
                val ids = read(ex, CheckRequest::class.java).clientIds.toSet()
                send(ex, 200, CheckResponse(true, own.mapNotNull { it.clientId }.filter { it in ids }.distinct()))
            }
            path == "/api/files" && method == "POST" -> send(ex, 200, upload(ex, user))
            path == "/api/files" -> send(ex, 200, list(own, query))
            path == "/api/files/stats" -> send(ex, 200, StatsResponse(true, stats(user, own)))
            path == "/api/files/memories" -> send(ex, 200, MemoriesResponse(true, memories(own)))
            path == "/api/files/trash" -> own.filter { it.trashedAt != null }.let {
                send(ex, 200, FileListResponse(true, it.size, page(it, query).map(::dto)))
            }
            path == "/api/files/trash/empty" -> {
                files.removeAll { it.owner == user.id && it.trashedAt != null }
                send(ex, 200, SimpleResponse(true, null))
            }
            path == "/api/shares" && method == "POST" ->
                send(ex, 200, share(user, read(ex, CreateShareRequest::class.java).let {
                    ShareArgs(it.fileIds, it.title, it.password, it.expiresInDays)
                }))
            path == "/api/shares" -> send(ex, 200, ShareListResponse(true, shares.filter { it.owner == user.id }.map(::dto)))
            path.startsWith("/api/shares/") && method == "DELETE" ->
                send(ex, 200, SimpleResponse(shares.removeIf { it.owner == user.id && it.id == id }, null))
            file == null -> send(ex, 404, SimpleResponse(false, "No encontrado"))
            path.startsWith("/f/") -> sendBytes(ex, file.mimeType, file.bytes)
            path.startsWith("/t/") -> file.thumb?.let { sendBytes(ex, "image/jpeg", it) }
                ?: send(ex, 404, SimpleResponse(false, "Sin miniatura"))
            path.endsWith("/favorite") -> {
                file.favorite = read(ex, FavoriteRequest::class.java).favorite
                send(ex, 200, FavoriteResponse(true, file.id, file.favorite))
            }
            path.endsWith("/restore") -> {
                file.trashedAt = null
                send(ex, 200, SimpleResponse(true, null))
            }
            path.endsWith("/permanent") -> send(ex, 200, SimpleResponse(files.remove(file), null))
            path.endsWith("/share") -> send(ex, 200, share(user, read(ex, SingleShareRequest::class.java).let {
                ShareArgs(listOf(file.id), it.title, it.password, it.expiresInDays)
            }))
            method == "DELETE" -> {
                file.trashedAt = LocalDateTime.now().format(fmt)
                send(ex, 200, SimpleResponse(true, null))
            }
            else -> send(ex, 404, SimpleResponse(false, "No encontrado"))
        }
    }

    // ---- Cuentas ----
    private fun register(r: RegisterRequest): AuthResponse {
        if (r.username.isNullOrBlank() || r.email.isNullOrBlank() || r.password.isNullOrBlank()) {
            return AuthResponse(false, null, null, "Faltan campos obligatorios")
        }
        if (accounts.any { it.username == r.username || it.email == r.email }) {
            return AuthResponse(false, null, null, "Ese usuario o correo ya existe")
        }
        val account = Account(nextId++, r.username, r.email, r.password, r.displayName, quotaBytes)
        accounts += account
        return session(account)
    }

    private fun login(r: LoginRequest): AuthResponse {
        if (r.login.isNullOrBlank() || r.password.isNullOrBlank()) {
            return AuthResponse(false, null, null, "Faltan campos obligatorios")
        }
        val account = accounts.firstOrNull { (it.username == r.login || it.email == r.login) && it.password == r.password }
            ?: return AuthResponse(false, null, null, "Usuario o contrasena incorrectos")
        return session(account)
    }

    private fun session(account: Account): AuthResponse {
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        val used = files.filter { it.owner == account.id }.sumOf { it.bytes.size.toLong() }
        val user = UserDto(account.id, account.username, account.email, account.displayName, "free", account.quotaBytes, used, false)
        return AuthResponse(true, token, user, null)
    }

    private fun version(current: Int): VersionResponse = latest?.let {
        VersionResponse(true, it.name, it.code, it.apkUrl, it.mandatory, it.changelog, it.code > current)
    } ?: VersionResponse(true, "", current, "", false, null, false)

    // ---- Archivos ----
    private fun upload(ex: HttpExchange, user: Account): UploadResponse {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val reader = MultipartReader(Buffer().readFrom(ex.requestBody), boundary)
        val parts = mutableListOf<Triple<String, String?, ByteArray>>()
        val fields = mutableMapOf<String, String>()
        var mime = "application/octet-stream"
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val bytes = part.body.readByteArray()
            if (filename != null) {
                mime = part.headers["Content-Type"] ?: mime
                parts += Triple(filename, mime, bytes)
            } else if (name != null) fields[name] = String(bytes)
        }
        val clientId = fields["clientId"]
        if (clientId != null && files.any { it.owner == user.id && it.clientId == clientId }) {
            return UploadResponse(true, skipped = listOf(mapOf("clientId" to clientId)), error = null)
        }
        val used = files.filter { it.owner == user.id }.sumOf { it.bytes.size.toLong() }
        if (used + parts.sumOf { it.third.size.toLong() } > user.quotaBytes) {
            return UploadResponse(false, error = "No queda espacio en tu nube")
        }
        val uploaded = parts.map { (name, type, bytes) ->
            val mimeType = type ?: "application/octet-stream"
            val kind = when {
                mimeType.startsWith("image/") -> "image"
                mimeType.startsWith("video/") -> "video"
                else -> "file"
            }
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            StoredFile(nextId++, user.id, name, mimeType, kind, bytes, sha, clientId, fields["takenAt"],
                LocalDateTime.now().format(fmt), if (kind == "image") thumbnail(bytes) else null)
                .also { files += it }
        }
        return UploadResponse(true, uploaded.map(::dto), error = null)
    }

    /** A copy at most 256 px wide or high, or null where the image can't be read. */
    private fun thumbnail(bytes: ByteArray): ByteArray? {
        val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
        val scale = minOf(1.0, 256.0 / maxOf(image.width, image.height))
        val w = maxOf(1, (image.width * scale).toInt())
        val h = maxOf(1, (image.height * scale).toInt())
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply { drawImage(image, 0, 0, w, h, null); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
    }

    private fun date(f: StoredFile) = f.takenAt ?: f.createdAt

    private fun list(own: List<StoredFile>, q: Map<String, String>): FileListResponse {
        val month = LocalDate.now().toString().take(7)
        var result = own.filter { it.trashedAt == null }.filter {
            when (q["kind"] ?: "all") {
                "media" -> it.kind == "image" || it.kind == "video"
                "file" -> it.kind == "file"
                else -> true
            }
        }
        if (q["favorite"] == "1") result = result.filter { it.favorite }
        result = when (q["filter"]) {
            "screenshots" -> result.filter {
                it.name.contains("screenshot", true) || it.clientId.orEmpty().contains("screenshot", true)
            }
            "large" -> result.filter { it.bytes.size >= 10L * 1024 * 1024 }
            "month" -> result.filter { date(it).startsWith(month) }
            else -> result
        }
        result = when (q["sort"]) {
            "name" -> result.sortedBy { it.name.lowercase() }
            "size" -> result.sortedBy { it.bytes.size }
            else -> result.sortedBy { date(it) }
        }
        if (q["order"] != "asc") result = result.reversed()
        return FileListResponse(true, result.size, page(result, q).map(::dto))
    }

    private fun page(all: List<StoredFile>, q: Map<String, String>): List<StoredFile> =
        all.drop(q["offset"]?.toInt() ?: 0).take(q["limit"]?.toInt() ?: 200)

    private fun dto(f: StoredFile) = FileDto(
        f.id, f.name, f.mimeType, f.kind, f.bytes.size.toLong(), f.sha256, f.clientId, f.takenAt, f.createdAt,
        "/f/${f.id}", if (f.thumb != null) "/t/${f.id}" else null, f.favorite, f.trashedAt,
    )

    private fun stats(user: Account, own: List<StoredFile>): StatsDto {
        val used = own.sumOf { it.bytes.size.toLong() }
        val live = own.filter { it.trashedAt == null }
        return StatsDto(
            live.count { it.kind == "file" }, live.count { it.kind == "image" }, live.count { it.kind == "video" },
            used, user.quotaBytes, human(used), human(user.quotaBytes), used * 100.0 / user.quotaBytes,
        )
    }

    private fun human(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var v = bytes.toDouble()
        var unit = 0
        while (v >= 1024 && unit < 4) { v /= 1024; unit++ }
        return "%.1f %s".format(java.util.Locale.US, v, listOf("B", "KB", "MB", "GB", "TB")[unit])
    }

    private fun memories(own: List<StoredFile>): List<MemoryGroupDto> {
        val today = LocalDate.now()
        return own.filter { it.trashedAt == null && it.takenAt != null }.mapNotNull { f ->
            val taken = LocalDate.parse(f.takenAt!!.take(10))
            val years = today.year - taken.year
            if (years > 0 && taken.monthValue == today.monthValue && taken.dayOfMonth == today.dayOfMonth) years to f else null
        }.groupBy({ it.first }, { it.second }).toSortedMap().map { (years, group) ->
            MemoryGroupDto(years, if (years == 1) "Hace 1 ano" else "Hace $years anos", group.map(::dto))
        }
    }

    // ---- Enlaces ----
    private class ShareArgs(val fileIds: List<Long>?, val title: String?, val password: String?, val days: Int?)

    private fun share(user: Account, a: ShareArgs): ShareResponse {
        val ids = a.fileIds.orEmpty().filter { id -> files.any { it.id == id && it.owner == user.id } }
        if (ids.isEmpty()) return ShareResponse(false, null, "No hay archivos que compartir")
        val share = Share(
            nextId++, user.id, UUID.randomUUID().toString().replace("-", ""), a.title, a.password,
            a.days?.let { LocalDateTime.now().plusDays(it.toLong()) }, ids, LocalDateTime.now().format(fmt),
        )
        shares += share
        return ShareResponse(true, dto(share), null)
    }

    private fun dto(s: Share) = ShareDto(
        s.id, s.token, s.title, "$baseUrl/s/${s.token}", s.password != null, s.expiresAt?.format(fmt),
        s.expiresAt?.isBefore(LocalDateTime.now()) == true, s.views, s.fileIds.size, s.createdAt,
        files.filter { it.id in s.fileIds }.map(::dto),
    )

    /** The public page of a link: the names of its files, as plain text. */
    private fun openShare(ex: HttpExchange, token: String, password: String?) {
        val share = shares.firstOrNull { it.token == token }
        when {
            share == null || share.expiresAt?.isBefore(LocalDateTime.now()) == true -> sendBytes(ex, "text/plain", "Enlace no disponible".toByteArray(), 404)
            share.password != null && share.password != password -> sendBytes(ex, "text/plain", "Contrasena necesaria".toByteArray(), 403)
            else -> {
                share.views++
                val names = files.filter { it.id in share.fileIds }.joinToString("\n") { it.name }
                sendBytes(ex, "text/plain", names.toByteArray())
            }
        }
    }

    // ---- HTTP ----
    private fun <T> read(ex: HttpExchange, type: Class<T>): T = gson.fromJson(ex.requestBody.reader(), type)

    private fun send(ex: HttpExchange, code: Int, body: Any) =
        sendBytes(ex, "application/json", gson.toJson(body).toByteArray(), code)

    private fun sendBytes(ex: HttpExchange, type: String, bytes: ByteArray, code: Int = 200) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val latest = if (args.size >= 5) {
        StubCloudServer.Latest(args[1].toInt(), args[2], args[3], args[4].toBoolean(), args.getOrNull(5))
    } else null
    val stub = StubCloudServer(latest = latest).start(args.firstOrNull()?.toInt() ?: 8080)
    println("Servidor de prueba en ${stub.baseUrl}")
}
