/*
 * Declares the HTTP endpoints as suspend functions that return Retrofit Response wrappers. Callers
 * read the status and body themselves rather than catching HTTP errors as exceptions. Paths are
 * relative and resolve against the base URL set in ApiClient.service, which also supplies the auth
 * header. Request and reply bodies are the small data classes in this package, converted by Gson.
 */
package es.dorvaria.greatcloud.data.api

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<AuthResponse>

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<AuthResponse>

    @GET("api/auth/me")
    suspend fun me(): Response<AuthResponse>

    @GET("api/user/storage")
    suspend fun storage(): Response<StorageResponse>

    /**
     * Sends the caller's versionCode as a query parameter, for example
     * api/app/version?versionCode=42.
     */
    @GET("api/app/version")
    suspend fun appVersion(@Query("versionCode") versionCode: Int): Response<VersionResponse>

    @POST("api/files/check")
    suspend fun check(@Body body: CheckRequest): Response<CheckResponse>

    /**
     * Each MultipartBody.Part carries its own form name, and clientId or takenAt may be null, in
     * which case Retrofit leaves that part out of the request.
     */
    @Multipart
    @POST("api/files")
    suspend fun upload(
        @Part file: MultipartBody.Part,
        @Part clientId: MultipartBody.Part?,
        @Part takenAt: MultipartBody.Part?,
    ): Response<UploadResponse>

    /**
     * Nullable query parameters left null are omitted from the URL, so a call with every default
     * sends only kind=all, limit=200 and offset=0.
     */
    @GET("api/files")
    suspend fun listFiles(
        @Query("kind") kind: String = "all",
        @Query("limit") limit: Int = 200,
        @Query("offset") offset: Int = 0,
        @Query("favorite") favorite: Int? = null,
        @Query("sort") sort: String? = null,
        @Query("order") order: String? = null,
        @Query("filter") filter: String? = null,
    ): Response<FileListResponse>

    @PUT("api/files/{id}/favorite")
    suspend fun setFavorite(@Path("id") id: Long, @Body body: FavoriteRequest): Response<FavoriteResponse>

    @GET("api/files/stats")
    suspend fun stats(): Response<StatsResponse>

    @GET("api/files/memories")
    suspend fun memories(): Response<MemoriesResponse>

    /**
     * Trash paging uses the same limit and offset scheme and the same response type as listFiles.
     */
    @GET("api/files/trash")
    suspend fun listTrash(
        @Query("limit") limit: Int = 200,
        @Query("offset") offset: Int = 0,
    ): Response<FileListResponse>

    @POST("api/files/{id}/restore")
    suspend fun restoreFile(@Path("id") id: Long): Response<SimpleResponse>

    @DELETE("api/files/{id}/permanent")
    suspend fun deleteFilePermanent(@Path("id") id: Long): Response<SimpleResponse>

    @DELETE("api/files/trash/empty")
    suspend fun emptyTrash(): Response<SimpleResponse>

    @DELETE("api/files/{id}")
    suspend fun deleteFile(@Path("id") id: Long): Response<SimpleResponse>

    @POST("api/files/{id}/share")
    suspend fun shareFile(@Path("id") id: Long, @Body body: SingleShareRequest): Response<ShareResponse>

    @GET("api/shares")
    suspend fun listShares(): Response<ShareListResponse>

    @POST("api/shares")
    suspend fun createShare(@Body body: CreateShareRequest): Response<ShareResponse>

    @DELETE("api/shares/{id}")
    suspend fun revokeShare(@Path("id") id: Long): Response<SimpleResponse>
}
