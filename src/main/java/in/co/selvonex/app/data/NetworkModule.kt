/*
 * Keeps one ApiService cached together with the baseUrl it was built for, and builds a new one on
 * the next read whenever baseUrl has changed since then.
 */
package `in`.co.selvonex.app.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the one base-URL setting that every server call reads, and the Retrofit client built on it.
 * The system property lms.base.url overrides the default host.
 */
object NetworkModule {
    @Volatile
    var baseUrl: String = System.getProperty("lms.base.url") ?: "https://lms.example"

    @Volatile
    private var client: Pair<String, ApiService>? = null

    val apiService: ApiService
        get() = client?.takeIf { it.first == baseUrl }?.second ?: Retrofit.Builder()
            .baseUrl("$baseUrl/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
            .also { client = baseUrl to it }
}
