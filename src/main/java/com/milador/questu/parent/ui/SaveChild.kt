/*
 * Saves the child form: an existing child's profile is updated and a confirmation notice set,
 * otherwise a new child is created and its photo uploaded; the editor then closes.
 */
package com.milador.questu.parent.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.BundledArtwork
import com.milador.questu.parent.data.ImageCrop
import com.milador.questu.parent.data.ParentRepository

internal suspend fun saveChild(
    current: Editor,
    repository: ParentRepository,
    name: String,
    avatarKey: String?,
    selectedPhotoUri: Uri?,
    cropDraft: ImageCrop?,
    localSaveMessage: String,
    notice: MutableState<String>,
    editor: MutableState<Editor?>
) {
    val currentValue = current.value
    // A non-null value is passed to the repository as the child to update; null takes the create
    // path.
    if (currentValue != null) {
        repository.saveChildProfile(
            currentValue,
            name,
            avatarKey,
            selectedPhotoUri,
            cropDraft
        )
        notice.value = localSaveMessage
    } else {
        val createdId = repository.createChild(
            name = name,
            avatarSymbol = avatarKey ?: BundledArtwork.DEFAULT_AVATAR_SYMBOL
        )
        // Upload needs both an image and its crop; this path sets no notice.
        if (selectedPhotoUri != null && cropDraft != null) {
            repository.uploadChildAvatar(
                createdId!!,
                selectedPhotoUri,
                cropDraft
            )
        }
    }
    // Identity check keeps open an editor opened while the suspending calls ran.
    if (editor.value === current) {
        editor.value = null
    }
}
