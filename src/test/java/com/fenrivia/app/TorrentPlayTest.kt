/*
 * Plays torrents against a local swarm directory named by a string resource; @Before writes a
 * two-file torrent's content and .torrent file there. The tests open the torrent play screen, then
 * either answer a simulated file-picker request with the .torrent or enter a magnet link. They
 * check that playback starts while downloading, and that a finished movie is moved into
 * TorrentDownloadStore.downloadsDir with identical bytes, whether or not the download was stopped
 * and resumed. Malformed torrents and unknown magnets must fail with messages and clear the file
 * list.
 */
package com.fenrivia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.fenrivia.app.data.torrent.TorrentDownloadStore
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A swarm (the torrent_swarm_dir setting) seeding "demo": a 3 MiB movie.mp4 and readme.txt. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TorrentPlayTest : AppTest() {
    /**
     * Seed 7 makes the 3 MiB movie (3 shl 20 = 3,145,728 bytes) identical on every run; random
     * content makes a misplaced piece show up in the byte comparison.
     */
    private val video = Random(7).nextBytes(3 shl 20)
    private lateinit var torrent: ByteArray
    private lateinit var magnet: String
    private val swarm get() = File(RuntimeEnvironment.getApplication().getString(R.string.torrent_swarm_dir))

    /**
     * A minimal bencoder: ints as i<n>e, strings and byte arrays as <len>:<bytes>, lists as l…e
     * and dicts as d…e. Dict keys are written in the map's iteration order, unsorted, so callers
     * pass them already sorted: "piece length" comes before "pieces" because a space sorts below
     * 's'.
     */
    private fun ben(v: Any): ByteArray = when (v) {
        is Int -> "i${v}e".toByteArray()
        is String -> ben(v.toByteArray())
        is ByteArray -> "${v.size}:".toByteArray() + v
        is List<*> -> v.fold("l".toByteArray()) { a, x -> a + ben(x!!) } + "e".toByteArray()
        is Map<*, *> -> v.entries.fold("d".toByteArray()) { a, e -> a + ben(e.key!!) + ben(e.value!!) } + "e".toByteArray()
        else -> error(v)
    }

    private fun sha1(b: ByteArray) = MessageDigest.getInstance("SHA-1").digest(b)

    @Before
    fun buildSwarm() {
        val text = "hello swarm".toByteArray()
        File(swarm, "demo").mkdirs()
        File(swarm, "demo/movie.mp4").writeBytes(video)
        File(swarm, "demo/readme.txt").writeBytes(text)
        val all = video + text
        // Hashes the movie and readme concatenated, in 16 KiB slices whose last slice may be
        // shorter: 3,145,728 + 11 bytes gives 192 full pieces plus one of 11 bytes, so 193 hashes.
        val pieces = (all.indices step 16384).map { sha1(all.copyOfRange(it, minOf(all.size, it + 16384))) }
        val info = ben(
            mapOf(
                "files" to listOf(mapOf("length" to video.size, "path" to listOf("movie.mp4")), mapOf("length" to text.size, "path" to listOf("readme.txt"))),
                "name" to "demo", "piece length" to 16384, "pieces" to pieces.reduce { a, b -> a + b },
            )
        )
        // The info bytes are placed into the outer dict exactly as encoded, because the magnet's
        // btih below is the SHA-1 of those same bytes.
        torrent = "d4:info".toByteArray() + info + "e".toByteArray()
        File(swarm, "demo.torrent").writeBytes(torrent)
        // %02x prints each byte as two lowercase hex digits (a negative byte such as -1 prints as
        // ff), giving the 40-character info hash.
        magnet = "magnet:?xt=urn:btih:" + sha1(info).joinToString("") { "%02x".format(it) }
    }

    private fun ComposeUiTest.openTorrentPlay() {
        onNodeWithText("我的").performClick()
        awaitText("种子播放").performClick()
    }

    /**
     * Writes the bytes to a temp file and clicks the picker button. After waitForIdle has let the
     * launch be recorded, it answers the last startActivityForResult intent with RESULT_OK and the
     * file's Uri, which reaches the launcher through the activity's onActivityResult.
     */
    private fun ComposeUiTest.pick(bytes: ByteArray) {
        val f = File.createTempFile("pick", ".torrent").apply { writeBytes(bytes) }
        awaitText("选择本地种子文件").performClick()
        waitForIdle()
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    private fun assertPromoted() {
        // The movie's record must be finished and no longer active, must sit directly in
        // downloadsDir, and must hold exactly the seeded video bytes.
        val rec = TorrentDownloadStore.records.value.first { it.fileName == "movie.mp4" }
        assertTrue(rec.isFinished && !rec.isActive)
        assertEquals(TorrentDownloadStore.downloadsDir, File(rec.filePath).parentFile)
        assertArrayEquals(video, File(rec.filePath).readBytes())
        // Only the chosen file is fetched.
        assertTrue(File(activity.filesDir, "torrent_data").walk().none { it.name == "readme.txt" })
    }

    @Test
    fun videoPlaysWhileDownloadingAndIsPromotedWhenFinished() = runApp {
        openTorrentPlay()
        pick(torrent)
        awaitText("readme.txt")
        awaitText("movie.mp4").performClick()
        // The hint reports progress and rate, and playback starts before the download ends.
        awaitText("播放中", substring = true, timeoutMs = 20_000)
        awaitText("已下载", substring = true)
        awaitText("下载完成", substring = true, timeoutMs = 20_000)
        assertPromoted()
        // Malformed bytes show the parse error and clear the list.
        pick("d4:infod4:name".toByteArray())
        awaitText("种子文件格式错误", substring = true)
        await("readme.txt gone") { onAllNodes(hasText("readme.txt")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun stoppedDownloadContinuesFromItsRecord() = runApp {
        openTorrentPlay()
        pick(torrent)
        awaitText("movie.mp4").performClick()
        awaitText("停止下载").performClick()
        awaitText("已暂停", substring = true)
        awaitText("继续下载").performClick()
        awaitText("下载完成", substring = true, timeoutMs = 20_000)
        // After a stop and resume, the end state must match that of an uninterrupted download.
        assertPromoted()
    }

    @Test
    fun magnetInSwarmListsFilesAndUnknownOneTimesOut() = runApp {
        openTorrentPlay()
        awaitText("磁力链接").performClick()
        onNode(hasSetTextAction()).performTextReplacement(magnet)
        awaitText("解析磁力").performClick()
        awaitText("readme.txt")
        // The count 2 covers both files in the info dictionary.
        awaitText("全部文件：2", substring = true)
        // An all-zero info hash matches nothing in the swarm, so metadata never arrives; the 40 s
        // wait leaves room for the app's own timeout, which the message reports in seconds.
        onNode(hasSetTextAction()).performTextReplacement("magnet:?xt=urn:btih:" + "0".repeat(40))
        awaitText("解析磁力").performClick()
        awaitText("秒内未获取到元数据", substring = true, timeoutMs = 40_000)
        await("readme.txt gone") { onAllNodes(hasText("readme.txt")).fetchSemanticsNodes().isEmpty() }
    }
}
