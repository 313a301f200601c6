/*
 * Drives the link-download screen end to end through Compose, against a local HttpServer that
 * answers the known page paths with fixed HTML and every other path with one 150,000-byte clip.
 * One test resolves a page's <video> source, downloads it into the app, saves it into MediaStore's
 * Movies collection and deletes the record. The other covers refusals (empty clipboard, empty
 * input, a page with no media), a direct file link, and og:video metadata, which it checks by
 * calling LinkDownloadEngine directly. The helpers wrap the URL field, the message area at the top
 * of the list, and the per-record action buttons.
 */
package com.fenrivia.app

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.android.providers.media.MediaProvider
import com.fenrivia.app.data.link.LinkDownloadEngine
import com.fenrivia.app.data.link.LinkDownloadStore
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LinkDownloadTest : AppTest() {
    /**
     * Each byte is its index times 31, truncated to a byte (index 9 gives 279, stored as 23), so
     * byte comparisons catch reordering or truncation.
     */
    private val clip = ByteArray(150_000) { (it * 31).toByte() }
    private val pages = mapOf(
        "/page.html" to "<title>Test Clip</title><video controls><source src=\"media/clip.mp4\"></video>",
        "/og.html" to "<meta property=\"og:video\" content=\"/media/clip?x=1&amp;y=2\"><meta property=\"og:video:type\" content=\"video/webm\">",
        "/empty.html" to "<title>Nothing</title><p>no media here</p>",
    )
    /**
     * Port 0 lets the OS pick a free port, which base reads back. Any path not in pages gets the
     * clip, so /media/clip.mp4, /media/clip?x=1&y=2 (path /media/clip) and /media/my%20clip.mp4
     * all serve it.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { ex ->
            val body = pages[ex.requestURI.path]?.toByteArray() ?: clip
            // A positive length sends a fixed Content-Length, so the client sees exactly the body
            // size.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
    }
    private val base get() = "http://localhost:${server.address.port}"

    @Before fun startServer() = server.start()
    @After fun stopServer() = server.stop(0)

    private fun ComposeUiTest.resolve(url: String) {
        // performTextReplacement overwrites the field, so successive resolve calls do not append
        // URLs to each other.
        onNode(hasSetTextAction()).performTextReplacement(url)
        onNodeWithText("解析").performClick()
    }

    // Messages sit at the top of the list.
    private fun ComposeUiTest.awaitMessage(text: String) {
        onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        awaitText(text, substring = true)
    }

    private fun ComposeUiTest.clickRecord(action: String) {
        // Scrolls the list until a node with this description exists, then clicks it;
        // onNodeWithContentDescription fails if more than one node matches, which holds here with
        // a single record.
        onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription(action))
        onNodeWithContentDescription(action).performClick()
    }

    @Test
    fun pageVideoDownloadsThenSavesToMoviesAndIsRemoved() = runApp {
        // Registers Robolectric's MediaProvider under MediaStore.AUTHORITY, so the save-to-gallery
        // insert and the query below reach a working provider; the other test does not need one.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        onNodeWithText("我的").performClick()
        awaitText("链接下载").performClick()
        resolve("$base/page.html")
        awaitText("格式 .mp4 · video")
        onNodeWithText("下载到应用").performClick()
        awaitMessage("已下载到应用")
        val record = LinkDownloadStore.records.value.first()
        // The title is expected from the page's <title>, and the extension from the source path
        // media/clip.mp4.
        assertEquals("Test Clip" to "mp4", record.title to record.ext)
        assertArrayEquals(clip, File(record.filePath).readBytes())

        clickRecord("保存到相册")
        awaitMessage("已保存到相册")
        val resolver = activity.contentResolver
        val movies = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val cols = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.RELATIVE_PATH)
        // moveToLast takes the last row of the Movies query, taken to be the video just saved, and
        // yields its content Uri with its display name and relative path.
        val (uri, row) = resolver.query(movies, cols, null, null, null)!!.use { c ->
            c.moveToLast()
            ContentUris.withAppendedId(movies, c.getLong(0)) to (c.getString(1) to c.getString(2))
        }
        assertEquals(File(record.filePath).name to "Movies/FenriVia", row)
        assertArrayEquals(clip, resolver.openInputStream(uri)!!.use { it.readBytes() })

        clickRecord("删除")
        // Polls the store for up to 5 s until no record has this id; only after that must the
        // downloaded file also be gone.
        waitUntil(timeoutMillis = 5_000) { LinkDownloadStore.records.value.none { it.id == record.id } }
        assertEquals(false, File(record.filePath).exists())
    }

    @Test
    fun refusalsDirectLinkAndPagesWithoutMedia() = runApp {
        onNodeWithText("我的").performClick()
        awaitText("链接下载").performClick()
        onNodeWithText("粘贴").performClick()
        // With nothing on the clipboard, paste shows a message instead of filling the field.
        awaitText("剪贴板为空")
        // The IME action on the still-empty field triggers the empty-input refusal.
        onNode(hasSetTextAction()).performImeAction()
        awaitText("请输入或粘贴链接")
        resolve("$base/empty.html")
        awaitText("解析失败：页面中未找到视频")
        // A direct media link is expected to resolve to .mp4 with the %20 in its name shown as a
        // space, giving the title "my clip".
        resolve("$base/media/my%20clip.mp4")
        awaitText("格式 .mp4")
        awaitText("my clip")
        val og = runBlocking { LinkDownloadEngine.resolve("$base/og.html") }
        // The expected result has &amp; unescaped and the relative og:video URL made absolute
        // against base, "webm" taken from og:video:type, and "og:video" as the source label.
        assertEquals(LinkDownloadEngine.ResolveResult("clip", "webm", "og:video", "$base/media/clip?x=1&y=2"), og)
    }
}
