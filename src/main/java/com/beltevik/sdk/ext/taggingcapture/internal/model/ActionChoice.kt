/*
 * Lists the fixed actions offered to the user, each a singleton pairing a string key with a
 * display string resource. Because they are subclasses of a sealed class, a when over ActionChoice
 * can cover every action without an else branch.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.model

import androidx.annotation.RestrictTo
import androidx.annotation.StringRes
import com.beltevik.sdk.ext.taggingcapture.R

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
sealed class ActionChoice(
    override var key: String,
    @StringRes
    override var nameRes: Int,
) : Choice {
    /**
     * Each key is a literal that differs from every other key here, so a key identifies exactly
     * one action.
     */
    object RetakeAction: ActionChoice("Retake", R.string.fyu_retake)
    object ReselectPhotoAction: ActionChoice("ReselectPhoto", R.string.fyu_reselect_photo)
    object EditUrlAction: ActionChoice("EditUrl", R.string.fyu_edit_url)
    object EditFyuseIdAction: ActionChoice("EditFyuseId", R.string.fyu_edit_fyuse_id)
    object AddTagAction: ActionChoice("AddTag", R.string.fyu_add_tag)
    object MoveAction: ActionChoice("Move", R.string.fyu_move_tag)
    object DeleteAction: ActionChoice("Delete", R.string.fyu_delete)
}
