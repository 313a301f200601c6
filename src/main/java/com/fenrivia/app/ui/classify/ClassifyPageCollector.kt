/*
 * Reacts to end-of-list signals by fetching the next page for the selected pid and cid. It merges
 * the result into Compose state shared with the screen, which owns every flag and counter used
 * here.
 */
package com.fenrivia.app.ui.classify

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.fenrivia.app.data.dto.FilmCard

import kotlinx.coroutines.flow.FlowCollector

// Loads and appends the next page of films when the list signals it has reached the end.
internal class ClassifyPageCollector(
    private val loadingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val pageState: MutableIntState,
    private val pageCountState: MutableIntState,
    private val selectedPidState: MutableLongState,
    private val selectedCidState: MutableLongState,
    private val filmsState: MutableState<List<FilmCard>>,
    private val totalState: MutableIntState
) : FlowCollector<Boolean> {

    override suspend fun emit(atBottom: Boolean) {
        // A signal is ignored unless the list is at the bottom, no load is running, the page is
        // below the page count and the selected pid is positive.
        if (!atBottom ||
            loadingState.value ||
            loadingMoreState.value ||
            pageState.intValue >= pageCountState.intValue ||
            selectedPidState.longValue <= 0L
        ) {
            return
        }

        // Set before suspending, so signals that arrive during the fetch are dropped.
        loadingMoreState.value = true
        val nextPage = pageState.intValue + 1
        val result = fetchPage(selectedPidState.longValue, selectedCidState.longValue, nextPage)
        // On failure only the loading flag resets; on success the merged list keeps the first copy
        // of each filmId.
        result
            .onSuccess { (films, totalPages, total) ->
                filmsState.value = (filmsState.value + films.filterPlayableCards())
                    .distinctBy { it.filmId }
                pageState.intValue = nextPage
                pageCountState.intValue = totalPages
                totalState.intValue = total
            }
        loadingMoreState.value = false
    }
}
