/*
 * Turns a web link into a downloadable media address, then fetches that address into a file.
 * resolve first accepts a known media extension in the URL path, then the response content type,
 * and only then reads the page. In the page it looks for a video tag, an og:video meta tag or a
 * link with a media extension. download streams the mediaUrl of a ResolveResult into a file and
 * reports progress as a fraction. Both run on the IO dispatcher and throw IOException with a
 * message when they fail.
 */
package com.fenrivia.app.data.link

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder

object LinkDownloadEngine {
    data class ResolveResult(
        val title: String,
        val ext: String,
        val extractor: String?,
        val mediaUrl: String,
    )

    /**
     * Lowercase extensions that count as media; extOf returns only these.
     */
    private val mediaExts = setOf("mp4", "m4v", "mkv", "webm", "mov", "avi", "flv", "wmv", "3gp", "ts", "m3u8", "mp3", "m4a")

    /**
     * Uses only the URI path, so the query is ignored: path "/v/Clip.MP4" gives "mp4", and
     * "/v/page" gives "" and so null. An unparseable URL gives null.
     */
    private fun extOf(url: String): String? =
        runCatching { URI(url).path }.getOrNull()?.substringAfterLast('/')?.substringAfterLast('.', "")?.lowercase()?.takeIf { it in mediaExts }

    /**
     * Strips parameters and case: "video/mp4; codecs=x" gives "mp4" and "video/quicktime" falls
     * back to "mp4". Any type that is not video or audio gives null.
     */
    private fun extOfType(type: String?): String? {
        val t = type?.substringBefore(';')?.trim()?.lowercase() ?: return null
        if (!t.startsWith("video/") && !t.startsWith("audio/")) return null
        return t.substringAfter('/').takeIf { it in mediaExts } ?: "mp4"
    }

    /**
     * Takes the last path segment without its extension and URL-decodes it: "/v/My%20Clip.mp4"
     * gives "My Clip". A blank result falls back to the host, then to the whole URL.
     */
    private fun nameOf(url: String): String =
        URLDecoder.decode(URI(url).path.orEmpty().substringAfterLast('/').substringBeforeLast('.'), "UTF-8").ifBlank { URI(url).host ?: url }

    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) FenriVia")
        // Reading responseCode sends the request, so any non-2xx status fails here before a caller
        // touches the body.
        if (conn.responseCode !in 200..299) throw IOException("请求失败：HTTP ${conn.responseCode}")
        return conn
    }

    suspend fun resolve(url: String): ResolveResult = withContext(Dispatchers.IO) {
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) throw IOException("不是有效的链接：$url")
        // A media extension in the link returns at once, without opening a connection.
        extOf(url)?.let { return@withContext ResolveResult(nameOf(url), it, null, url) }
        val conn = open(url)
        try {
            // The connection's URL after the request, so relative references in the page resolve
            // against the final address of any redirect it followed.
            val base = conn.url.toString()
            extOfType(conn.contentType)?.let { return@withContext ResolveResult(nameOf(base), it, null, base) }
            // Reads at most 4 MiB (4 shl 20 bytes) of the page and decodes it as UTF-8.
            val html = conn.inputStream.use { String(it.readNBytes(4 shl 20), Charsets.UTF_8) }
            fromPage(html, base) ?: throw IOException("页面中未找到视频")
        } finally {
            conn.disconnect()
        }
    }

    private fun absolute(base: String, ref: String): String? =
        runCatching { URI(base).resolve(ref.trim().replace(" ", "%20")).toString() }.getOrNull()

    /**
     * Matches name= with a double-quoted, single-quoted or bare value. drop(1) skips the whole
     * match, so the first non-empty group is the value, and "&amp;" is unescaped.
     */
    private fun attr(tag: String, name: String): String? =
        Regex("""\b$name\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""", RegexOption.IGNORE_CASE).find(tag)
            ?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }?.replace("&amp;", "&")

    private fun fromPage(html: String, base: String): ResolveResult? {
        val metas = Regex("""<meta\b[^>]*>""", RegexOption.IGNORE_CASE).findAll(html).map { it.value }.toList()
        fun meta(key: String) = metas.firstOrNull { (attr(it, "property") ?: attr(it, "name")).equals(key, true) }?.let { attr(it, "content") }
        val video = Regex("""<(?:video|source)\b[^>]*>""", RegexOption.IGNORE_CASE).findAll(html).mapNotNull { attr(it.value, "src") }.firstOrNull()
        val og = meta("og:video:secure_url") ?: meta("og:video:url") ?: meta("og:video")
        // The first href or src whose absolute form has a media extension.
        val link = Regex("""(?:href|src)\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE).findAll(html)
            .map { it.groupValues[1].replace("&amp;", "&") }.firstOrNull { absolute(base, it)?.let(::extOf) != null }
        // Video or source tag wins, then og:video meta, then a plain link. With none of them the
        // page yields null and resolve throws.
        val (ref, extractor) = when {
            video != null -> video to "video"
            og != null -> og to "og:video"
            link != null -> link to "link"
            else -> return null
        }
        val media = absolute(base, ref) ?: return null
        val title = meta("og:title")
            ?: Regex("""<title[^>]*>([^<]*)</title>""", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim()?.ifEmpty { null }
            ?: nameOf(media)
        // Extension from the media address, then from og:video:type, else "mp4".
        val ext = extOf(media) ?: extOfType(meta("og:video:type")) ?: "mp4"
        return ResolveResult(title, ext, extractor, media)
    }

    suspend fun download(result: ResolveResult, dest: File, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        val conn = open(result.mediaUrl)
        try {
            val total = conn.contentLengthLong
            var done = 0L
            conn.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    while (input.read(buf).also { n = it } >= 0) {
                        out.write(buf, 0, n)
                        done += n
                        // Progress is reported only when the server sent a length;
                        // contentLengthLong is -1 otherwise.
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
            // A stream that ends before the announced length counts as a failure.
            if (total > 0 && done != total) throw IOException("下载不完整：$done / $total")
            dest
        } catch (e: Exception) {
            // Any failure, this length check included, deletes the partial file before rethrowing.
            dest.delete()
            throw e
        } finally {
            conn.disconnect()
        }
    }
}
