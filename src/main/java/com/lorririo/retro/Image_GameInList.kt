/*
 * Shows a game's box art fetched from cloud storage through FirebaseAsyncImage, with a dark gray
 * placeholder, and reports back to the caller once the art has loaded.
 */
package com.lorririo.retro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import com.google.firebase.storage.FirebaseStorage
import com.lorririo.retro.catalogui.FirebaseAsyncImage

/**
 * The game's box art from storage ("boxart/<game id>.png"), a plain placeholder until it is known.
 * The item itself holds the focus, out of this image's sight; [bOnceFocused] gets true once the art
 * is on screen, so the caller's platform badge joins the art rather than the placeholder.
 */
@Composable
fun Image_GameInList(modifier: Modifier, item: GameItem, bOnceFocused: (Boolean) -> Unit) {
    // Keyed on the game id, the storage reference is built once per game and rebuilt only when the
    // cell shows another game, not on every recomposition.
    val storageRef = remember(item.gameId) {
        FirebaseStorage.getInstance().getReference("boxart/" + item.gameId + ".png")
    }
    // Only the success callback is wired, so bOnceFocused hears true after the art loads and is
    // never called otherwise.
    FirebaseAsyncImage(
        storageRef = storageRef,
        placeholder = ColorPainter(Color.DarkGray),
        modifier = modifier,
        onSuccess = { bOnceFocused(true) })
}
