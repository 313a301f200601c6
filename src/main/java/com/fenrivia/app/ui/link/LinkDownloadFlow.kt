package com.fenrivia.app.ui.link

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.fenrivia.app.data.link.LinkDownloadEngine
import com.fenrivia.app.data.link.LinkDownloadRecord
import com.fenrivia.app.data.link.LinkDownloadStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

internal fun inputValue(input: MutableState<String>): String = input.value
internal fun setInputValue(input: MutableState<String>, text: String) { input.value = text }
internal fun resolvedValue(resolved: MutableState<LinkDownloadEngine.ResolveResult?>) = resolved.value
internal fun setResolvedValue(resolved: MutableState<LinkDownloadEngine.ResolveResult?>, value: LinkDownloadEngine.ResolveResult?) { resolved.value = value }
internal fun setLastLocalFile(lastLocalFile: MutableState<File?>, file: File?) { lastLocalFile.value = file }
internal fun isResolving(resolving: MutableState<Boolean>) = resolving.value
internal fun setError(error: MutableState<String?>, message: String?) { error.value = message }

internal fun hideKb(focus: FocusManager, keyboard: SoftwareKeyboardController?) {
    focus.clearFocus()
    keyboard?.hide()
}

internal fun onPasteClick(
    clipboard: ClipboardManager, input: MutableState<String>, resolving: MutableState<Boolean>,
    resolvedSource: MutableState<String?>, resolved: MutableState<LinkDownloadEngine.ResolveResult?>,
    status: MutableState<String>, focus: FocusManager, keyboard: SoftwareKeyboardController?,
): Boolean {
    hideKb(focus, keyboard)
    val text = clipboard.getText()?.text?.trim().orEmpty()
    if (text.isBlank()) return false
    input.value = text
    resolved.value = null
    status.value = "已粘贴，请点「解析」"
    return true
}

internal fun doResolve(
    scope: CoroutineScope, focus: FocusManager, keyboard: SoftwareKeyboardController?, input: MutableState<String>,
    error: MutableState<String?>, resolving: MutableState<Boolean>, downloading: MutableState<Boolean>,
    progress: MutableState<Float>, resolved: MutableState<LinkDownloadEngine.ResolveResult?>,
    lastLocalFile: MutableState<File?>, status: MutableState<String>, resolvedSource: MutableState<String?>,
) {
    hideKb(focus, keyboard)
    if (resolving.value || downloading.value) return
    val url = input.value.trim()
    if (url.isBlank()) return setError(error, "请输入或粘贴链接")
    error.value = null
    resolved.value = null
    lastLocalFile.value = null
    status.value = ""
    resolving.value = true
    scope.launch {
        try {
            val result = LinkDownloadEngine.resolve(url)
            resolved.value = result
            resolvedSource.value = url
            status.value = "解析成功：${result.title}"
        } catch (e: Exception) {
            error.value = "解析失败：${e.message ?: e.javaClass.simpleName}"
        } finally {
            resolving.value = false
        }
    }
}

internal fun doDownload(
    scope: CoroutineScope, focus: FocusManager, keyboard: SoftwareKeyboardController?,
    resolved: MutableState<LinkDownloadEngine.ResolveResult?>, error: MutableState<String?>,
    downloading: MutableState<Boolean>, progress: MutableState<Float>, status: MutableState<String>,
    resolvedSource: MutableState<String?>, input: MutableState<String>, context: Context,
    lastLocalFile: MutableState<File?>, player: ExoPlayer, mediaFactory: ProgressiveMediaSource.Factory,
    playFile: MutableState<File?>, permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingGalleryFile: MutableState<File?>, saveDirectly: Boolean,
) {
    hideKb(focus, keyboard)
    val result = resolved.value ?: return
    val id = UUID.randomUUID().toString()
    val name = result.title.replace(Regex("""[\\/:*?"<>|\s]+"""), "_").take(60)
    val dest = File(if (saveDirectly) context.cacheDir else LinkDownloadStore.dir, "${name}_${id.take(8)}.${result.ext}")
    error.value = null
    progress.value = 0f
    status.value = ""
    downloading.value = true
    scope.launch {
        try {
            val file = LinkDownloadEngine.download(result, dest) { p -> scope.launch { progress.value = p } }
            if (saveDirectly) {
                status.value = "已下载，正在保存到相册…"
                requestSaveToGallery(scope, context, permissionLauncher, error, status, pendingGalleryFile, file)
                    ?.invokeOnCompletion { file.delete() }
            } else {
                LinkDownloadStore.add(LinkDownloadRecord(id, result.title, file.path, result.ext, file.length(), resolvedSource.value ?: input.value))
                lastLocalFile.value = file
                play(player, mediaFactory, error, playFile, status, file.path)
                status.value = "已下载到应用：${file.name}"
            }
        } catch (e: Exception) {
            error.value = "下载失败：${e.message ?: e.javaClass.simpleName}"
        } finally {
            downloading.value = false
        }
    }
}

internal fun play(
    player: ExoPlayer, mediaFactory: ProgressiveMediaSource.Factory, error: MutableState<String?>,
    playFile: MutableState<File?>, status: MutableState<String>, path: String,
) {
    com.fenrivia.app.ui.downloads.play(player, mediaFactory, error, playFile, path)
    if (error.value == null) status.value = "正在播放：${File(path).name}"
}

internal fun requestSaveToGallery(
    scope: CoroutineScope, context: Context, permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    error: MutableState<String?>, status: MutableState<String>, pendingGalleryFile: MutableState<File?>, file: File,
): Job? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    ) {
        pendingGalleryFile.value = file
        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return null
    }
    return scope.launch { SaveFileAction(context, file, status, error)() }
}

internal fun onBooleanResult(
    scope: CoroutineScope, pendingGalleryFile: MutableState<File?>, context: Context,
    error: MutableState<String?>, status: MutableState<String>, granted: Boolean,
): Any? {
    val file = pendingGalleryFile.value ?: return null
    pendingGalleryFile.value = null
    if (!granted) return setError(error, "未获得存储权限，无法保存到相册")
    return scope.launch { SaveFileAction(context, file, status, error)() }
}

internal suspend fun saveToGallery(context: Context, file: File, report: (String, Boolean) -> Unit) {
    val outcome = withContext(Dispatchers.IO) {
        runCatching {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Video.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "video/mp4")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/FenriVia")
                values.put(MediaStore.Video.Media.IS_PENDING, 1)
                val uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)!!
                resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
                resolver.update(uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
            } else {
                @Suppress("DEPRECATION")
                val target = file.copyTo(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "FenriVia/${file.name}"), true)
                @Suppress("DEPRECATION")
                values.put(MediaStore.Video.Media.DATA, target.path)
                resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            }
        }
    }
    outcome.fold(
        { report("已保存到相册：Movies/FenriVia/${file.name}", true) },
        { report("保存到相册失败：${it.message ?: it.javaClass.simpleName}", false) },
    )
}
