package com.beltevik.sdk.ext.carmodeviewer.results

import android.content.Context
import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.carmodeviewer.R
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.ext.carmodeviewer.viewholder.ListImageViewHolder

@RestrictTo(RestrictTo.Scope.LIBRARY)
object ResultListBuilder {


    /**
     * This method uses a resultMap to append images to a list.
     * In case the [resultMap] contains a key with the supplied [key], data will be appended to the list.
     *
     * Here's a more detailed example:
     *
     * val map:HashMap<String,Set<VdpResult>> = ...
     * val adapterList:ArrayList<AdapterEntry<*>> = arrayListOf()
     *
     * adapterList.addSection(
     *      ctx = context,
     *      resultMap = map,
     *      key = "key",  // the key you are targeting in the hashmap
     *      addHeader = true, // whether to prepend the section with the specified category title
     *      displayAsFyuse = true, // sets the flag on every added item
     *      headerFactory = { title -> ... }, // creates the group header entry
     *      itemFactory = { ... }  // converts the supplied VdpResult to the correct AdapterEntry type
     * )
     * ...
     *
     * @receiver the list that will append data from the [resultMap]; it has to be mutable
     * @param [ctx]  the context that is used to load the localized strings
     * @param [resultMap] the source of the data, grouped by category key
     * @param [key] the key of the [resultMap] to add
     * @param [addHeader] defines whether to prepend the section with a group title
     * @param [displayAsFyuse] flag that is set on every added item from the [resultMap]
     * @param [headerFactory] the factory method to use to create the first item in the section as a group header
     * @param [itemFactory] the factory method that is used to create a new [AdapterEntry] for the data provided.
     *
     */
    fun List<AdapterEntry<*>>.addSection(
        ctx: Context,
        resultMap: Map<String, Set<VdpResult>>,
        key: String,
        addHeader: Boolean = false,
        displayAsFyuse: Boolean = false,
        headerFactory: ((title: String) -> AdapterEntry<*>)? = null,
        itemFactory: (data: VdpResult) -> AdapterEntry<*>,
    ) {
        // A missing key adds nothing.
        if (!resultMap.containsKey(key = key)) {
            return
        }
        // The receiver must really be mutable: the cast itself succeeds, but add throws on a
        // read-only list.
        val list = this as MutableList<AdapterEntry<*>>
        // An empty category adds nothing, not even the header.
        resultMap[key]?.let { category ->
            if (category.isNotEmpty()) {
                // The header needs both the flag and a factory. Without a factory, addHeader has
                // no effect.
                if (addHeader && headerFactory != null) {
                    val categoryTitle = ctx.getCategoryTitle(key = key)
                    list.add(element = headerFactory(categoryTitle))
                }
                // This changes the VdpResult objects held in the map: damaged is set for every item
                // when displayAsFyuse is true, and left as it is otherwise.
                category.forEach { result ->
                    if (displayAsFyuse) result.damaged = true
                    list.add(element = itemFactory(result))
                }
            }
        }
    }


    /**
     * Unknown keys give an empty title.
     */
    fun Context.getCategoryTitle(key: String): String {
        return when (key) {
            "damages" -> getString(R.string.fyu_cmv_detail_photo_category_damages)
            "exterior" -> getString(R.string.fyu_cmv_detail_photo_category_exterior)
            "interior" -> getString(R.string.fyu_cmv_detail_photo_category_interior)
            "misc" -> getString(R.string.fyu_cmv_detail_photo_category_miscellaneous)
            "features" -> getString(R.string.fyu_cmv_detail_photo_category_features)
            else -> ""
        }
    }

    /**
     * Each URL fills thumbnailUrl, sourceId and vdpId alike. Entries are appended to this list,
     * and the same list is returned for chaining. An empty array leaves it unchanged.
     */
    fun ArrayList<AdapterEntry<VdpResult>>.appendImages(imageURLs: Array<out String>): ArrayList<AdapterEntry<VdpResult>> {
        imageURLs.forEach { url ->
            val vdpResult = VdpResult()
            vdpResult.thumbnailUrl = url
            vdpResult.sourceId = url
            vdpResult.vdpId = url
            add(element = ListImageViewHolder.createDataList().withData(data = vdpResult))
        }

        return this
    }

}
