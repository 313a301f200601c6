package com.fenrivia.app.ui.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.fenrivia.app.data.dto.FilmCard
import com.fenrivia.app.data.local.PlayabilityCache
import com.fenrivia.app.data.repo.FilmRepository
import com.fenrivia.app.ui.components.FilmGrid
import com.fenrivia.app.ui.theme.TextSecondary
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(onBack: () -> Unit, onFilm: (Long) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var keyword by rememberSaveable { mutableStateOf("") }
    var results by rememberSaveable { mutableStateOf<List<FilmCard>?>(null) }
    var hint by rememberSaveable { mutableStateOf<String?>(null) }
    var loading by rememberSaveable { mutableStateOf(false) }
    val dead = PlayabilityCache.deadIds(context).collectAsState(initial = emptySet())

    fun search() {
        val wd = keyword.trim()
        if (wd.isEmpty()) {
            hint = "请输入关键词"
            return
        }
        hint = null
        loading = true
        scope.launch {
            FilmRepository.search(wd, 1)
                .onSuccess { page ->
                    results = page.films
                    if (page.films.isEmpty()) hint = "没有找到「$wd」相关的影片"
                }
                .onFailure { hint = "搜索失败：${it.message}" }
            loading = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            OutlinedTextField(
                value = keyword,
                onValueChange = { keyword = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("影片名或演员") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
            )
            TextButton(onClick = { search() }) { Text("查找") }
        }
        hint?.let { Text(it, Modifier.padding(16.dp), color = TextSecondary) }
        if (loading) CircularProgressIndicator(Modifier.padding(16.dp).align(Alignment.CenterHorizontally))
        results?.takeIf { it.isNotEmpty() }?.let { films ->
            FilmGrid(films, { onFilm(it.filmId) }, dead, Modifier.fillMaxSize())
        }
    }
}
