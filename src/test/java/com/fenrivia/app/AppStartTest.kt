/*
 * A Robolectric UI test that walks the bottom-bar tabs, then opens each entry on the Mine tab in
 * turn, checking its title and that its back arrow returns.
 */
package com.fenrivia.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    @Test
    fun bottomBarAndMineEntriesReachEveryScreen() = runApp {
        assertTrue(RuntimeEnvironment.getApplication() is FenriViaApp)
        onNodeWithText("搜索").performClick()
        awaitText("影片名或演员")
        onNodeWithText("分类").performClick()
        awaitText("全部", substring = true)
        onNodeWithText("我的").performClick()
        // Each entry opens its screen, titled as the entry, whose back arrow returns to Mine.
        for (entry in listOf("观看历史", "我的收藏", "种子播放", "我的下载", "链接下载")) {
            awaitText(entry).performClick()
            // Treats the absence of any node reading 首页 as the entry screen having replaced Mine.
            await("$entry to open") { onAllNodes(androidx.compose.ui.test.hasText("首页")).fetchSemanticsNodes().isEmpty() }
            awaitText(entry)
            onNodeWithContentDescription("返回").performClick()
            // Seeing 首页 again confirms the return before the next entry opens.
            awaitText("首页")
        }
        onNodeWithText("首页").performClick()
        awaitText("搜索影片、演员")
    }
}
