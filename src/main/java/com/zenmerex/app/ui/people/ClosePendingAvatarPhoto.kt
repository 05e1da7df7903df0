package com.zenmerex.app.ui.people

/** Closes the picked source photo. */
private suspend fun closePendingAvatarPhoto(photo: PendingAvatarPhoto) = photo.close()
