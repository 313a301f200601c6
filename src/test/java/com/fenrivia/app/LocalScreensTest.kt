/*
 * Checks the local-data screens against the catalog server. A played episode is saved into history
 * and resumed from there. A film whose media is missing from the catalog is marked unplayable
 * until it plays. Favorites can be added, opened and removed. Assertions read the local repository
 * and PlayabilityCache directly, alongside the UI text.
 */
package com.fenrivia.app

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import com.fenrivia.app.data.local.FavoriteEntity
import com.fenrivia.app.data.local.PlayabilityCache
import com.fenrivia.stubs.CatalogServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LocalScreensTest : AppTest() {
    private val repo get() = FenriViaApp.instance.localRepository

    @Before
    fun startServer() {
        // Clears the catalog override first, so the default catalog applies unless a test sets
        // CATALOG_KEY itself, as missingMediaMarksTheFilmUnplayableUntilItPlays does.
        System.clearProperty(CatalogServer.CATALOG_KEY)
        startCatalogServer()
    }

    /** The player's position in whole seconds as PlayerSurface shows it while `media` plays. */
    private fun ComposeUiTest.playingSeconds(media: String): Long? =
        onAllNodes(hasText("$media · playing", substring = true)).fetchSemanticsNodes().firstOrNull()
            ?.config?.get(SemanticsProperties.Text)?.first()?.text?.substringAfter("playing · ")?.substringBefore("s")?.toLong()

    /**
     * Takes only the first emission of the dead-id flow, a snapshot at call time; await therefore
     * calls it repeatedly until the expected change shows.
     */
    private fun deadIds() = runBlocking { PlayabilityCache.deadIds(FenriViaApp.instance).first() }

    private fun ComposeUiTest.back() = onNodeWithContentDescription("返回").performClick()

    @Test
    fun detailPlaysAnEpisodeIntoHistoryWhichResumesAtItsPosition() = runApp {
        awaitText("山海之间").performClick()
        awaitText("第2集").performClick()
        await("second episode playing") { playingSeconds("mountain-02.mp4") != null }
        // Lets over 2 s of wall-clock time pass while playing, so the saved history position is at
        // least 2000 ms, as asserted below.
        Thread.sleep(2200)
        back()
        awaitText("山村教师的十年。")
        back()
        onNodeWithText("我的").performClick()
        awaitText("观看历史").performClick()
        // "0:0" is matched only as a substring, so the exact seconds saved after about 2 s of play
        // do not matter.
        awaitText("第2集 · 0:0", substring = true)
        val saved = runBlocking { repo.getHistory(201) }!!
        // Episode index 1 is the row labelled 第2集, so episode indices are zero-based.
        assertEquals(listOf("fv1", 1), listOf(saved.playFrom, saved.episode))
        assertTrue(saved.positionMs >= 2000 && saved.durationMs == 600_000L)
        onNodeWithText("山海之间").performClick()
        // Reopening from history must resume. The shown position, in whole seconds, must reach the
        // saved position divided by 1000 (2150 ms must show at least 2 s).
        await("resumed at ${saved.positionMs} ms") { (playingSeconds("mountain-02.mp4") ?: -1) >= saved.positionMs / 1000 }
        back()
        onNodeWithContentDescription("清空").performClick()
        awaitText("暂无观看记录")
    }

    @Test
    fun missingMediaMarksTheFilmUnplayableUntilItPlays() {
        // Drops steel-border.mp4's entry from the default catalog JSON, and points CATALOG_KEY at
        // a temp copy before runApp starts the app, so playing that film fails.
        val catalog = CatalogServer.defaultCatalog.readText().replace("\"steel-border.mp4\": 600000,", "")
        System.setProperty(CatalogServer.CATALOG_KEY, File.createTempFile("catalog", ".json").apply { writeText(catalog) }.path)
        runApp {
            awaitText("钢铁边境").performClick()
            awaitText("正片").performClick()
            awaitText("该片源无法播放")
            // Film 102 must enter the dead set, and the failed play must leave no history row.
            await("film marked dead") { 102L in deadIds() }
            assertTrue(runBlocking { repo.getHistory(102) } == null)
            back()
            awaitText("边境小镇的最后防线。")
            back()
            awaitText("无法播放")
            // With the key cleared, the test expects the film to play again, and that successful
            // play must remove 102 from the dead set.
            System.clearProperty(CatalogServer.CATALOG_KEY)
            onNodeWithText("钢铁边境").performClick()
            awaitText("正片").performClick()
            await("steel-border playing") { playingSeconds("steel-border.mp4") != null }
            await("mark cleared") { 102L !in deadIds() }
        }
    }

    @Test
    fun favoriteFromDetailShowsInFavoritesOpensAndIsRemoved() = runApp {
        awaitText("长夜行者").performClick()
        awaitText("一名退役特警", substring = true)
        onNodeWithContentDescription("收藏").performClick()
        // A filled heart shows as the button's description changing from 收藏 to 取消收藏.
        await("heart filled") { onAllNodes(hasContentDescription("取消收藏")).fetchSemanticsNodes().isNotEmpty() }
        // Opens another film from the detail page; two backs then leave both film pages.
        onNodeWithText("黎明突围").performClick()
        awaitText("黎明前的突围。")
        back()
        back()
        onNodeWithText("我的").performClick()
        awaitText("我的收藏").performClick()
        awaitText("长夜行者").performClick()
        awaitText("一名退役特警", substring = true)
        back()
        onNodeWithContentDescription("取消收藏").performClick()
        awaitText("暂无收藏", substring = true)
        // Film 0 and one the server does not know show no film and no heart.
        for ((id, name) in listOf(0L to "零号", 999L to "查无此片")) {
            // Inserting through the repository bypasses the detail page, so favorites for id 0 and
            // the unknown id 999 can exist. Each must open the no-film page without a favorite
            // button.
            runBlocking { repo.addFavorite(FavoriteEntity(id, name)) }
            awaitText(name).performClick()
            awaitText("暂无该影片")
            onNodeWithContentDescription("收藏").assertDoesNotExist()
            back()
        }
    }
}
