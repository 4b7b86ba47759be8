package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

internal class OpenLinkClickListener(
    private val url: String,
    private val fragment: PreviewFragment,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // If no app handles the link, startActivity throws; the dialog is still dismissed.
        try {
            fragment.requireContext().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
        di.dismiss()
    }
}
