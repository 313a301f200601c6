package com.fenrivia.app

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.runComposeUiTest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric

/** Starts MainActivity under Robolectric and shows its content in a Compose test host. */
@OptIn(ExperimentalTestApi::class)
abstract class AppTest {
    /**
     * An unconfined Main dispatcher starts coroutines on Main eagerly in the test thread. It is
     * reset after each test.
     */
    @Before fun setMain() { Dispatchers.setMain(UnconfinedTestDispatcher()) }
    @After fun resetMain() { Dispatchers.resetMain() }

    lateinit var activity: MainActivity

    fun runApp(block: ComposeUiTest.() -> Unit) {
        // setup() takes the activity through create, start and resume before its content is
        // hosted.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runComposeUiTest {
            setContent { activity.Content() }
            block()
        }
    }

    /** Waits until the condition holds; counts sleeps, as Robolectric stops Compose's waitUntil clock. */
    fun ComposeUiTest.await(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Example: the default 10 000 ms gives 200 checks 50 ms apart. Idling time adds to that,
        // so the real wait can be longer.
        repeat((timeoutMs / 50).toInt()) {
            waitForIdle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /** Waits until a node with this text shows, then returns the first. */
    fun ComposeUiTest.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        await("text '$text'", timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        // Queries the nodes again after the wait, so the result comes from the current tree.
        return onAllNodes(hasText(text, substring)).onFirst()
    }
}

/** The stand-in catalog server, on the port the app's api_base_url names. */
fun startCatalogServer() {
    // The port is read from api_base_url, so the server listens where the app sends its requests.
    val url = java.net.URL(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.api_base_url))
    com.fenrivia.stubs.CatalogServer.ensureRunning(url.port)
}
