/*
 * Shows an image stored in Firebase Storage, keeping its resolved download URL in shared
 * preferences under the object name so later displays skip the lookup. On first use, the URL is
 * fetched asynchronously, and the placeholder shows meanwhile. The success listener then sets
 * Compose state, which recomposes this function into Coil's AsyncImage.
 */
package com.lorririo.retro.catalogui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter

import coil.compose.AsyncImage

import com.google.firebase.storage.StorageReference
import com.lorririo.retro.App

@Composable
fun FirebaseAsyncImage(storageRef: StorageReference,
                       placeholder: Painter,
                       modifier: Modifier,
                       onSuccess: () -> Unit = {},
                       onError: () -> Unit = {}) {
    val prefs = App.sGetPrefs()
    // Seeded from preferences, so a stored URL renders at once without a network call.
    var cachedUrl by remember { mutableStateOf(prefs.getString(storageRef.name, null)) }

    // download url and save to cache if haven't cached already
    // this allows us to display a cached image right away (so the user isn't waiting)
    if (cachedUrl == null) {
        fun setCachedUrl(url : String) {
            cachedUrl = url
        }
        storageRef.downloadUrl.addOnSuccessListener { uri ->
            run {
                setCachedUrl(uri.toString())
                with(prefs.edit()) {
                    // cachedUrl already holds the new URL here, because setCachedUrl ran first.
                    putString(storageRef.name, cachedUrl) // Will return image better next time
                    apply()
                }
            }
        }
            .addOnFailureListener {
                // The placeholder stays shown after this, because cachedUrl remains null.
                onError()
            }
    }

    if (cachedUrl != null) {
        AsyncImage(model = cachedUrl,
            modifier = modifier,
            contentDescription = null,
            placeholder = placeholder,
            onSuccess = { onSuccess() },
            onError = { onError() })
    } else {
        Image(painter = placeholder,
            contentDescription = null,
            modifier = modifier)
    }
}
