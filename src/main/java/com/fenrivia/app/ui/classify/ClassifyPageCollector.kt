package com.fenrivia.app.ui.classify

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.fenrivia.app.data.dto.FilmCard

import kotlinx.coroutines.flow.FlowCollector

// Loads and appends the next page of films when the list signals it has reached the end.
internal class ClassifyPageCollector(
    private val loadingDelegate: MutableState<Boolean>,
    private val loadingMoreDelegate: MutableState<Boolean>,
    private val pageDelegate: MutableIntState,
    private val pageCountDelegate: MutableIntState,
    private val selectedPidDelegate: MutableLongState,
    private val selectedCidDelegate: MutableLongState,
    private val filmsDelegate: MutableState<List<FilmCard>>,
    private val totalDelegate: MutableIntState
) : FlowCollector<Boolean> {

    override suspend fun emit(atBottom: Boolean) {
        // Ignore the signal while a first load or another page load is running, once the last page
        // is reached, or when no parent category is selected.
        if (!atBottom ||
            loadingDelegate.value ||
            loadingMoreDelegate.value ||
            pageDelegate.intValue >= pageCountDelegate.intValue ||
            selectedPidDelegate.longValue <= 0L
        ) {
            return
        }

        // Set before the suspend call so repeated bottom signals during the fetch return early
        // instead of requesting the same page twice.
        loadingMoreDelegate.value = true
        val nextPage = pageDelegate.intValue + 1
        val result = fetchPage(selectedPidDelegate.longValue, selectedCidDelegate.longValue, nextPage)
        // On failure page, count and list stay unchanged, so the next bottom signal retries the
        // same page.
        result
            .onSuccess { (films, totalPages, total) ->
                filmsDelegate.value = (filmsDelegate.value + films.filterPlayableCards())
                    .distinctBy { it.filmId }
                pageDelegate.intValue = nextPage
                pageCountDelegate.intValue = totalPages
                totalDelegate.intValue = total
            }
        // Cleared on success and failure alike.
        loadingMoreDelegate.value = false
    }
}
