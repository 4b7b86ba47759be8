package com.beltevik.sdk.ext.carmodeflow

import android.app.Activity
import android.content.Context
import androidx.annotation.RestrictTo
import androidx.fragment.app.Fragment
import com.beltevik.sdk.ext.carmodeflow.internal.model.SectionLists
import com.beltevik.sdk.ext.carmodeflow.model.TagConfig
import com.beltevik.sdk.ext.taggingcapture.model.TagType
import java.io.Serializable
import proguard.KeepPublic

@KeepPublic
class InspectSession private constructor(private val context: Context) : CarSession(context) {

    /**
     * Only the Fragment constructor sets this; the other two leave it null.
     */
    private var fragment: Fragment? = null

    private constructor(act: Activity) : this(act as Context)

    /**
     * requireContext throws if the fragment is not attached to a context.
     */
    private constructor(fragment: Fragment) : this(fragment.requireContext()) {
        this.fragment = fragment
    }

    /**
     * @param enableCarInspection If set to true, car inspection is enabled and the main fyuse can be retaken.
     */
    fun withEnableCarInspection(enableCarInspection: Boolean): InspectSession = apply {
        intent.putExtra("EXTRA_ENABLE_CAR_INSPECTION", enableCarInspection)
        // Retaking the main fyuse follows the inspection flag, so a later withRetakeMainFyuse call
        // is needed to change it; the last putExtra for a key wins.
        intent.putExtra("EXTRA_RETAKE_MAIN_FYUSE", enableCarInspection)

        if (enableCarInspection) {
            // When the flag is false, nothing is removed, so sections and tag choices set by an
            // earlier call stay in the intent. If the value is not Serializable, the safe cast
            // stores null instead.
            intent.putExtra("EXTRA_IM_SECTIONS", SectionLists.getDamageTagSections() as? Serializable)
            intent.putExtra("EXTRA_DAMAGE_TAG_TYPE_CHOICES", listOf(TagType.FYUSE) as? Serializable)
        }
    }

    /**
     * @param requireExteriorPhotos If set to true, exterior photos will be required.
     */
    fun withRequireExteriorPhotos(requireExteriorPhotos: Boolean): InspectSession = apply {
        intent.putExtra("EXTRA_REQUIRE_EXTERIOR_PHOTOS", requireExteriorPhotos)
    }

    /**
     * @param enableCarInspection If set to true, car inspection is enabled with photo damage tags.
     */
    fun withDamagePhotosCarInspection(enableCarInspection: Boolean): InspectSession = apply {
        // The main fyuse cannot be retaken in this mode.
        intent.putExtra("EXTRA_ENABLE_CAR_INSPECTION", enableCarInspection)
        // Forced off whatever the flag is, unlike withEnableCarInspection.
        intent.putExtra("EXTRA_RETAKE_MAIN_FYUSE", false)

        if (enableCarInspection) {
            intent.putExtra("EXTRA_IM_SECTIONS", SectionLists.getFullSections() as? Serializable)
            intent.putExtra("EXTRA_DAMAGE_TAG_TYPE_CHOICES", listOf(TagType.PHOTO) as? Serializable)
        }
    }

    /**
     * Sets configuration for the list of the preconfigured damage tags.
     *
     * @param tagsConfig Predefined damage tags to offer to the user.
     * @throws IllegalArgumentException if the tag identifiers are not unique.
     */
    @Throws(IllegalArgumentException::class)
    fun withDamageTags(tagsConfig: ArrayList<TagConfig>): InspectSession = apply {
        // For ids [a, b, a], a counts 2, so this throws. An empty list passes. The throw happens
        // before putExtra, so the intent keeps its previous tag list.
        if (tagsConfig.groupingBy { it.id }.eachCount().any { it.value > 1 })
            throw IllegalArgumentException("Identifiers of provided damage tag configurations are required to be unique.")

        intent.putExtra("EXTRA_DAMAGE_TAG_LIST_CONFIG", tagsConfig as? Serializable)
    }

    /** Supported tag types for editing a damage. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun withDamageTagTypeChoices(choices: List<TagType>): InspectSession = apply {
        // Overwrites the choices set by either inspection mode, so call order decides which list
        // is used.
        intent.putExtra("EXTRA_DAMAGE_TAG_TYPE_CHOICES", choices as? Serializable)
    }

    /**
     * @param enableRetakeMainFyuse If set to true, the main fyuse can be retaken.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun withRetakeMainFyuse(enableRetakeMainFyuse: Boolean): InspectSession = apply {
        intent.putExtra("EXTRA_RETAKE_MAIN_FYUSE", enableRetakeMainFyuse)
    }

    @KeepPublic
    companion object {

        /**
         * Initialize the Car Mode Inspection using the given android Context.
         */
        @JvmStatic
        fun init(ctx: Context) = InspectSession(ctx)

        /**
         * Initialize the Car Mode Inspection using the given Host Activity.
         */
        @JvmStatic
        fun init(act: Activity) = InspectSession(act)

        /**
         * Initialize the Car Mode Inspection using the given nav host Fragment.
         */
        @JvmStatic
        fun init(fragment: Fragment) = InspectSession(fragment)
    }
}
