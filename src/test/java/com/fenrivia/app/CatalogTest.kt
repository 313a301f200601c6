/*
 * Robolectric UI tests against the local CatalogServer, covering home rows and resuming from
 * history, search, paged categories, the update prompt, and the error shown while the server is
 * down. Before each test, the home cache and catalog override are reset and the server is made
 * sure to run. Tests that need other data write it before runApp starts the activity.
 */
package com.fenrivia.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fenrivia.app.data.local.WatchHistoryEntity
import com.fenrivia.app.ui.home.HomeCache
import com.fenrivia.stubs.CatalogServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CatalogTest : AppTest() {
    @Before
    fun startServer() {
        // Clears cached home data so each test fetches from the server instead of reusing an
        // earlier test's result.
        HomeCache.data = null
        // Drops any catalog file set by another test, so the server falls back to its default
        // catalog.
        System.clearProperty(CatalogServer.CATALOG_KEY)
        startCatalogServer()
    }

    @Test
    fun homeRowsOpenDetailAndContinueWatchingResumesPlay() {
        // Blocks on the suspend call so the history row exists before the activity starts.
        kotlinx.coroutines.runBlocking {
            (RuntimeEnvironment.getApplication() as FenriViaApp).localRepository.saveHistory(
                WatchHistoryEntity(203, "fv1", 1, 90_000, "Harbor Lights", episodeName = "E02", durationMs = 600_000)
            )
        }
        runApp {
            awaitText("热播电影")
            awaitText("E02").performClick()
            // The saved position of 90,000 ms shows as 90s, which confirms playback resumed where
            // the history left it.
            awaitText("harbor-02.mp4 · playing · 90s", substring = true)
            onNodeWithContentDescription("返回").performClick()
            awaitText("长夜行者").performClick()
            awaitText("一名退役特警", substring = true)
        }
    }

    @Test
    fun searchFindsByKeywordAndRefusesAnEmptyOne() = runApp {
        onNodeWithText("搜索").performClick()
        awaitText("影片名或演员")
        // An empty keyword is refused with a prompt rather than searched.
        onNodeWithText("查找").performClick()
        awaitText("请输入关键词")
        onNode(hasSetTextAction()).performTextInput("林远")
        onNodeWithText("查找").performClick()
        awaitText("暗流")
        awaitText("长夜行者")
        onNode(hasSetTextAction()).performTextReplacement("无此片")
        onNodeWithText("查找").performClick()
        awaitText("没有找到", substring = true)
    }

    @Test
    fun classifyPagesInTheNextPageAtTheBottomAndStopsAtTheLast() = runApp {
        onNodeWithText("分类").performClick()
        awaitText("动作片")
        // Six films fill the first page; the grid's bottom asks for the second and last.
        awaitText("第 2/2 页", substring = true)
        // Index 7 is the eighth and last film, which appears only after the second page has
        // loaded.
        onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(7)
        awaitText("错位人生")
        awaitText("共 8 部", substring = true)
        awaitText("电视剧").performClick()
        awaitText("共 4 部 · 第 1/1 页")
    }

    @Test
    fun aNewerVersionPromptsAndAForcedOneStays() {
        val catalog = File.createTempFile("catalog", ".json")
        // Each replace needs the default catalog to contain exactly that text; a miss leaves the
        // catalog unchanged, and the later checks fail.
        catalog.writeText(
            CatalogServer.defaultCatalog.readText()
                .replace("\"versionCode\": 1", "\"versionCode\": 2").replace("\"versionName\": \"1.0.0\"", "\"versionName\": \"1.1.0\"")
                .replace("\"forceUpdate\": false", "\"forceUpdate\": true").replace("\"apkUrl\": \"\"", "\"apkUrl\": \"http://localhost/fenrivia.apk\"")
        )
        System.setProperty(CatalogServer.CATALOG_KEY, catalog.path)
        runApp {
            awaitText("发现新版本 1.1.0")
            // A forced update has no dismiss button.
            onNodeWithText("稍后再说").assertDoesNotExist()
            onNodeWithText("立即更新").performClick()
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals("http://localhost/fenrivia.apk", intent.dataString)
            // The dialog stays after the download link opens.
            onNodeWithText("发现新版本 1.1.0").assertExists()
        }
    }

    @Test
    fun serverDownShowsAnErrorThatRetryClears() {
        // Stopping the server before launch makes the first load fail; restarting it and tapping
        // retry must bring the home rows back.
        CatalogServer.stop()
        runApp {
            awaitText("加载失败", substring = true)
            startCatalogServer()
            onNodeWithText("重试").performClick()
            awaitText("热播电影")
        }
    }
}
