/*
 * Enumerates the public flow sections and binds each one to a GuideStep object from the guide UI
 * package, exposing that step only within the module through the internal section property.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.AdditionalPhotosSection
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.CarSessionSection
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.DamageTagsSection
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.ExteriorDamageSection
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.ExteriorTagsSection
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.GuideStep
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.InteriorTagsStep
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.SessionActionStep
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.StaticPhotosSection
import com.beltevik.sdk.ext.carmodeflow.internal.ui.guide.ThetaInteriorStep
import proguard.KeepLib

/**
 * Sections of the flow, each mapped to its step.
 */
@KeepLib
enum class Sections(internal val section: GuideStep) {
    /**
     * Declaration order sets each constant's ordinal and the order of values(), so reordering the
     * constants changes both.
     */
    MAIN_FYUSE(SessionActionStep),
    CAR_INFO(CarSessionSection),
    STATIC_PHOTOS(StaticPhotosSection),
    EXTERIOR_TAGS(ExteriorTagsSection),
    ADDITIONAL_PHOTOS(AdditionalPhotosSection),
    INTERIOR_SECTION(ThetaInteriorStep),
    INTERIOR_TAGS(InteriorTagsStep),
    DAMAGE_TAGS(DamageTagsSection),
    /**
     * A new constant must pass a GuideStep, because section has no default value.
     */
    DAMAGE_PHOTOS(ExteriorDamageSection),
}
