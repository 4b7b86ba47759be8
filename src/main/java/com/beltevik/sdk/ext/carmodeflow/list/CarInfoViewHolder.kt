/*
 * Shows a car's VIN, session id and name as one row of the car-mode list. The companion's newModel
 * tags a model with VIEW_TYPE, which the adapter matches in order to call create, and bind then
 * copies the three nullable fields into the inflated text views.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class CarInfoViewHolder private constructor(itemView: View) :
  RecyclerView.ViewHolder(itemView), PayloadBinder<CarInfoViewHolder.CarInfo> {

  class CarInfo(
    var vin: String? = null,
    var sessionId: String? = null,
    var name: String? = null
  )

  private val vinView = itemView.findViewById<TextView>(R.id.carMode_vinValue)
  private val sessionIdView = itemView.findViewById<TextView>(R.id.carMode_sessionIdValue)
  private val nameView = itemView.findViewById<TextView>(R.id.carMode_nameValue)


  /**
   * Payloads are ignored, so every bind rewrites all three views, and a null field leaves its view
   * showing no text.
   */
  override fun bind(data: CarInfo, payloads: List<Any>) {
    vinView.text = data.vin
    sessionIdView.text = data.sessionId
    nameView.text = data.name
  }


  companion object {

    const val VIEW_TYPE = 695

    fun newModel(): IdentifiedValue<CarInfo> = IdentifiedValue(VIEW_TYPE)

    /**
     * attachToRoot is false because RecyclerView attaches item views itself.
     */
    fun create(parent: ViewGroup): CarInfoViewHolder = LayoutInflater.from(parent.context)
      .inflate(R.layout.carmode_list_item_info, parent, false)
      .let { CarInfoViewHolder(it) }
  }
}
