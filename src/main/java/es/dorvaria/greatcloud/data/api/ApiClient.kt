/*
 * Builds a Retrofit service on top of an OkHttp client whose interceptor adds a bearer
 * Authorization header to each request, with responses parsed as JSON through Gson.
 */
package es.dorvaria.greatcloud.data.api

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    fun okHttp(tokenProvider: () -> String?): OkHttpClient {
        val authInterceptor = Interceptor { chain ->
            val token = tokenProvider()
            // The provider is called on every request, so token changes apply without rebuilding
            // the client, and a null or blank token leaves the request unauthenticated.
            val req = if (!token.isNullOrBlank()) {
                chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            } else chain.request()
            chain.proceed(req)
        }
        return OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .build()
    }

    fun service(baseUrl: String, tokenProvider: () -> String?): ApiService {
        // Retrofit requires the base URL to end with a slash
        val normalized = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return Retrofit.Builder()
            .baseUrl(normalized)
            .client(okHttp(tokenProvider))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
