// Stand-in for androidx.media3.ui.compose's PlayerSurface (see common/Player.kt): a dark surface
// that shows what the player holds, its state and position when it was last composed; it composes
// again whenever the player's listeners are called.
package androidx.media3.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

@Composable
fun PlayerSurface(player: ExoPlayer, modifier: Modifier = Modifier) {
    var changes by remember(player) { mutableIntStateOf(0) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) { changes++ }
            override fun onIsPlayingChanged(isPlaying: Boolean) { changes++ }
        }
        player.addListener(listener)
        changes++ // catch up with what the player did before the surface listened
        onDispose { player.removeListener(listener) }
    }
    changes
    val name = player.currentMediaItem?.uri?.lastPathSegment ?: "—"
    val state = when {
        player.playerError != null -> "error"
        player.isPlaying -> "playing"
        player.playbackState == Player.STATE_READY -> "paused"
        else -> "idle"
    }
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        Text(
            "$name · $state · ${player.currentPosition / 1000}s / ${player.duration / 1000}s",
            color = Color.White,
            fontSize = 12.sp,
        )
    }
}
