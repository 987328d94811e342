/*
 * Shows the game catalog as a Compose screen inside a fragment. The view collects a flow of game
 * items from the shared game list into composition state, draws that list through ArgonWrapper and
 * Draw_GameItems, and opens the detail activity when an item is tapped.
 */
package com.lorririo.retro.catalogui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.lorririo.retro.Activity_GameDetail
import com.lorririo.retro.GameItem
import com.lorririo.retro.GameList
import com.lorririo.retro.argonui.ArgonWrapper
import com.lorririo.retro.makeFlowGameItems
import kotlinx.coroutines.launch

class Fragment_Catalog_Wrap : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return ComposeView(requireContext()).apply {

            // Disposes the composition, and so the collecting job, when the view leaves the
            // window, not when the fragment is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)

            // Looked up once per created view, outside setContent, so recompositions reuse the
            // same instance.
            val db_game_list = GameList.sGet()

            setContent {

                // Starts empty, so nothing is listed until the flow first emits; each assignment
                // triggers recomposition.
                var gameItems by remember {
                    mutableStateOf(emptyList<GameItem>())
                }

                // The Unit key starts this effect once when it enters composition, and
                // recomposition never restarts it.
                LaunchedEffect(Unit){
                    // The job runs in the composition's scope, so leaving composition cancels it;
                    // repeatOnLifecycle pauses collection whenever the view drops below STARTED
                    // and restarts it on return.
                    launch {
                        // Collect the game list only while the view is at least STARTED
                        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                            db_game_list.makeFlowGameItems().collect {
                                // Each emission replaces the whole list rather than merging into
                                // it.
                                gameItems = it
                            }
                        }
                    }
                }

                ArgonWrapper(
                    content = {
                        Draw_GameItems(
                            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
                            gameItems,
                            onClickGameItem = {
                                val intent = Intent(this@apply.context, Activity_GameDetail::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                intent.putExtra("GAME_ID", it)
                                startActivity(intent)
                            })
                    }
                )
            }
        }
    }
}
