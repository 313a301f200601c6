/*
 * Checks the My Downloads list, built from finished TorrentDownloadStore records and from loose
 * video files in the downloads directory. Records and loose files are listed with their sizes,
 * play on tap, and are deleted together with their files. A record whose file is absent is shown
 * as missing and reports it when tapped. clear() runs at both ends, so the test starts and
 * finishes with no records and no files in the directory.
 */
package com.fenrivia.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenrivia.app.data.torrent.TorrentDownloadRecord
import com.fenrivia.app.data.torrent.TorrentDownloadStore
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MyDownloadsTest : AppTest() {
    private val dir get() = TorrentDownloadStore.downloadsDir

    private fun clear() {
        TorrentDownloadStore.records.value.forEach { TorrentDownloadStore.remove(it.id) }
        // listFiles is null when the directory does not exist, which the safe call tolerates.
        dir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Every record is titled "Show" and given 2048 as its size, which the list shows as 2.0 KB
     * (2048 / 1024).
     */
    private fun record(id: String, file: File, finished: Boolean = true) = TorrentDownloadStore.upsert(
        TorrentDownloadRecord(id, "Show", file.name, file.absolutePath, 2048, 0, "", isFinished = finished)
    )

    @Test
    fun finishedRecordAndLooseFileArePlayedAndDeleted() = runApp {
        clear()
        val ep = File(dir, "ep1.mp4").apply { writeBytes(ByteArray(2048)) }
        val loose = File(dir, "loose.mkv").apply { writeBytes(ByteArray(3000)) }
        record("r1", ep)
        // Neither a non-video file nor an unfinished record is listed.
        File(dir, "notes.txt").writeText("not a video")
        // part.mp4 is never written, and the record is unfinished, so this row must not appear.
        record("unfinished", File(dir, "part.mp4"), finished = false)
        onNodeWithText("我的").performClick()
        awaitText("我的下载").performClick()
        awaitText("Show · 2.0 KB")
        // The loose file's 3000 bytes show as 3000 / 1024 ≈ 2.93, rounded to 2.9 KB.
        awaitText("本地文件 · 2.9 KB")

        awaitText("ep1.mp4").performClick()
        awaitText("ep1.mp4 · playing", substring = true)
        awaitText("loose.mkv").performClick()
        awaitText("loose.mkv · playing", substring = true)

        // The loose file is playing: deleting it drops its row and stops the player.
        onAllNodesWithContentDescription("删除")[1].performClick()
        await("loose.mkv gone") { onAllNodes(hasText("loose.mkv", substring = true)).fetchSemanticsNodes().isEmpty() }
        onAllNodesWithContentDescription("删除")[0].performClick()
        awaitText("还没有下载内容")
        assertFalse(ep.exists() || loose.exists() || TorrentDownloadStore.get("r1") != null)

        // A finished record whose file was never created.
        record("gone", File(dir, "gone.mp4"))
        awaitText("Show · 文件已不存在")
        onNodeWithText("gone.mp4").performClick()
        awaitText("文件不存在：gone.mp4")
        clear()
    }
}
