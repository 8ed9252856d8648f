/*
 * Encodes a chosen photo on the IO dispatcher, clears the busy flag, then stores either the
 * encoded string or an error message in Compose state.
 */
package ua.norsaro.arspace.ui.ar

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickWindowPhoto(
    context: Context,
    uri: Uri,
    photoBusy: MutableState<Boolean>,
    photoError: MutableState<String?>,
    photo: MutableState<String?>,
) {
    val encoded = withContext(Dispatchers.IO) { WindowPhoto.encode(context.applicationContext, uri) }
    photoBusy.value = false
    // A null encoding means failure, so only the error is set and the photo stays unchanged.
    if (encoded == null) photoError.value = "Не вдалося відкрити фото" else photo.value = encoded
}
