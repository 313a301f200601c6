/*
 * Forwards status strings from a flow into statusHint, but only non-blank values that arrive while
 * loading is true. Other values are dropped, and the previous hint stays shown.
 */
package com.fenrivia.app.ui.torrent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class StatusHintCollector(
    private val loading: MutableState<Boolean>,
    private val statusHint: MutableState<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value.isNotBlank() && loading.value) {
            statusHint.value = value
        }
    }
}
