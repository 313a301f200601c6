/*
 * Client for the film HTTP API. Each call builds a path under baseUrl, performs a GET on the IO
 * dispatcher and decodes the JSON body into the expected type. Failures come back as Result values
 * instead of being thrown.
 */
package com.fenrivia.app.data.repo

import com.fenrivia.app.FenriViaApp
import com.fenrivia.app.R
import com.fenrivia.app.data.dto.Category
import com.fenrivia.app.data.dto.FilmDetail
import com.fenrivia.app.data.dto.FilmPage
import com.fenrivia.app.data.dto.IndexData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object FilmRepository {
    private val json = Json { ignoreUnknownKeys = true }

    val baseUrl: String
        get() = FenriViaApp.instance.getString(R.string.api_base_url).trimEnd('/') + "/"

    suspend fun index(): Result<IndexData> = get("api/index")

    suspend fun categories(): Result<List<Category>> = get("api/categories")

    suspend fun films(pid: Long, cid: Long, page: Int): Result<FilmPage> =
        get("api/films?pid=$pid&cid=$cid&page=$page")

    suspend fun search(keyword: String, page: Int): Result<FilmPage> =
        get("api/search?wd=${URLEncoder.encode(keyword, "UTF-8")}&page=$page")

    suspend fun detail(filmId: Long): Result<FilmDetail?> =
        get<FilmDetail>("api/film/$filmId").recoverCatching { if (it is FileNotFoundException) null else throw it }

    suspend fun appUpdate(): Result<AppUpdateInfo> = get("api/app/update")

    /**
     * Relative paths are joined to baseUrl without their leading slashes: "/m/1.m3u8" gives
     * baseUrl + "m/1.m3u8".
     */
    fun mediaUrl(url: String): String = if (url.contains("://")) url else baseUrl + url.trimStart('/')

    private suspend inline fun <reified T> get(path: String): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 10000
            try {
                // A 404 is raised as FileNotFoundException so detail can tell it apart; any other
                // non-200 status becomes an error.
                if (conn.responseCode == 404) throw FileNotFoundException(path)
                if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
                json.decodeFromString<T>(conn.inputStream.bufferedReader().readText())
            } finally {
                conn.disconnect()
            }
        }
    }
}
