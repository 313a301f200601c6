/*
 * Shows a two-level category picker above a three-column film grid that loads page by page.
 * Categories load first, and the first top-level id is selected when nothing is selected yet.
 * Changing the top-level id, the sub-category id or the retry counter fetches page 1 again and
 * replaces the list. When the grid is scrolled to its last cell, a snapshotFlow emits true to a
 * collector that receives the shared paging states. The footer reads those same states.
 */
package com.fenrivia.app.ui.classify

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenrivia.app.data.dto.Category
import com.fenrivia.app.data.dto.FilmCard
import com.fenrivia.app.data.repo.FilmRepository
import com.fenrivia.app.ui.theme.TextSecondary

@Composable
fun ClassifyScreen(onFilm: (Long) -> Unit) {
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Retry counter. It is a key of both load effects, so bumping it reruns the category fetch and
    // the page-1 fetch together.
    var attempt by remember { mutableIntStateOf(0) }
    // These are State objects, not delegated vars, so that the same instances can be passed to the
    // page collector below.
    val loading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(0) }
    val pageCount = remember { mutableIntStateOf(0) }
    val selectedPid = remember { mutableLongStateOf(0L) }
    val selectedCid = remember { mutableLongStateOf(0L) }
    val films = remember { mutableStateOf<List<FilmCard>>(emptyList()) }
    val total = remember { mutableIntStateOf(0) }
    val gridState = rememberLazyGridState()

    LaunchedEffect(attempt) {
        error = null
        // On success, the first category is selected only when the selection is 0 or below, so a
        // retry keeps the user's choice. An empty list leaves the selection at 0, and then no page
        // is requested.
        FilmRepository.categories()
            .onSuccess { categories = it; if (selectedPid.longValue <= 0L) selectedPid.longValue = it.firstOrNull()?.id ?: 0L }
            .onFailure { error = "加载失败：${it.message}" }
    }
    LaunchedEffect(selectedPid.longValue, selectedCid.longValue, attempt) {
        if (selectedPid.longValue <= 0L) return@LaunchedEffect
        loading.value = true
        // Always page 1: a change of category resets paging, and the result replaces the list
        // instead of adding to it.
        fetchPage(selectedPid.longValue, selectedCid.longValue, 1)
            .onSuccess { (list, totalPages, count) ->
                films.value = list.filterPlayableCards()
                page.intValue = 1
                pageCount.intValue = totalPages
                total.intValue = count
            }
            .onFailure { error = "加载失败：${it.message}" }
        loading.value = false
    }
    LaunchedEffect(gridState) {
        snapshotFlow {
            val info = gridState.layoutInfo
            // True once the last laid-out item is visible, e.g. 30 items with last visible index
            // 29. An empty grid yields false, so it never counts as scrolled to the end.
            info.totalItemsCount > 0 && (info.visibleItemsInfo.lastOrNull()?.index ?: -1) >= info.totalItemsCount - 1
        }.collect(
            ClassifyPageCollector(loading, loadingMore, page, pageCount, selectedPid, selectedCid, films, total)
        )
    }

    Column(Modifier.fillMaxSize()) {
        // Picking a top-level category resets the sub-category to 0, so a child id from the
        // previous parent never stays selected.
        CategoryChips(categories, selectedPid.longValue) { selectedPid.longValue = it; selectedCid.longValue = 0L }
        val children = categories.firstOrNull { it.id == selectedPid.longValue }?.children.orEmpty()
        // The prepended entry with id 0 stands for all children. When it is selected, fetchPage
        // receives 0 as cid.
        CategoryChips(listOf(Category(0L, "全部")) + children, selectedCid.longValue) { selectedCid.longValue = it }
        error?.let {
            Text(it, Modifier.padding(16.dp), color = TextSecondary)
            Button(onClick = { attempt++ }, Modifier.padding(horizontal = 16.dp)) { Text("重试") }
        }
        if (loading.value) CircularProgressIndicator(Modifier.padding(16.dp).align(Alignment.CenterHorizontally))
        val items = films.value
        // The item content is rebuilt only when the list or the callback changes.
        val content = remember(items, onFilm) { ClassifyItemContent(items, onFilm) }
        LazyVerticalGrid(GridCells.Fixed(3), Modifier.weight(1f), gridState, contentPadding = PaddingValues(8.dp)) {
            items(
                items.size,
                key = ClassifyItemKey({ it.filmId }, items),
                span = ClassifyItemSpan({ _, _ -> GridItemSpan(1) }, items),
                contentType = ClassifyItemContentType(ClassifyItemDefaultKey, items),
            ) { content(this, it) }
        }
        // Shows the loading text while another page loads; otherwise, e.g., 共 120 部 · 第 2/5 页.
        Text(
            if (loadingMore.value) "加载中…" else "共 ${total.intValue} 部 · 第 ${page.intValue}/${pageCount.intValue} 页",
            Modifier.padding(8.dp),
            color = TextSecondary,
        )
    }
}

@Composable
private fun CategoryChips(categories: List<Category>, selectedId: Long, onSelect: (Long) -> Unit) {
    // Chips are keyed by category id, so each list passed here needs distinct ids.
    LazyRow(contentPadding = PaddingValues(horizontal = 8.dp)) {
        items(categories, key = { it.id }) { category ->
            FilterChip(
                selected = category.id == selectedId,
                onClick = { onSelect(category.id) },
                label = { Text(category.name) },
                modifier = Modifier.padding(4.dp),
            )
        }
    }
}
