/*
 * Makes each list view holder its own coroutine scope on the main dispatcher, with a SupervisorJob
 * and the shared error handler. EntryListAdapter calls perform on detach and on recycle. This
 * cancels whatever the holder has launched but keeps the scope usable for the next bind.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import android.view.View
import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.common.internal.coroutines.CoroutineErrorHandlers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

@RestrictTo(RestrictTo.Scope.LIBRARY)
abstract class CoroutineViewHolder(view: View) : RecyclerView.ViewHolder(view), CoroutineScope, Action {
    /**
     * A SupervisorJob keeps one failing child from cancelling its siblings or the scope.
     */
    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + CoroutineErrorHandlers.exceptionHandler

    override fun perform() {
        // cancelChildren leaves the job active, whereas cancelling the job itself would stop every
        // later launch on this holder.
        coroutineContext.cancelChildren()
    }
}
