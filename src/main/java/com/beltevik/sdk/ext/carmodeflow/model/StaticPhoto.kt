/*
 * Defines the catalog of built-in static photo types for the car capture flow. Each StaticPhoto
 * bundles a key, group, file key, string and drawable resource ids, a category and three flags,
 * and can travel through an Android Parcel. The companion builds every built-in photo once and
 * derives right-hand-drive variants by copying a left-hand-drive photo with a new group and title.
 * It then gathers them into left-hand, right-hand and combined lists plus a left-to-right mapping,
 * and passes the combined list to StaticPhotoRegistry when the class initializes. The instances
 * are shared, and skipable is the one flag that setSkipable and the DEFAULT_* getters change in
 * place.
 */
package com.beltevik.sdk.ext.carmodeflow.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.toStaticPhotoConfig
import com.beltevik.sdk.ext.sessionshare.model.IStaticPhoto
import com.beltevik.sdk.ext.sessionshare.tags.StaticPhotoRegistry
import proguard.KeepLib

/**
 * Represents a type of static photo
 *
 */
@KeepLib
class StaticPhoto(
    override val key: String,
    override val group: String,
    override val fileKey: String,
    @StringRes override var title: Int,
    override val categoryKey: String,
    @DrawableRes override val guideDrawable: Int = -1,
    @set:JvmName("setSkipableFlag")
    override var skipable: Boolean = true,
    override val twoDFlowOnly: Boolean = false,
    override val flippableGuide: Boolean = true
) : Parcelable, IStaticPhoto {

    /**
     * Only the ten *_RHD constants call this. Key, fileKey, categoryKey and all three flags come
     * from the source photo; group is replaced; title and guideDrawable are replaced only when
     * non-null. For example, RIGHT_FRONT_SEAT_RHD built from LEFT_FRONT_SEAT keeps key "det4" and
     * fileKey "FRONT_DRIVER_INTERIOR", takes group "interior_right_front_seat_3_4" and the
     * passenger-seat title, and keeps LEFT_FRONT_SEAT's guide drawable because none is passed.
     * Values are copied once here, so a later setSkipable on the source does not reach the copy,
     * and the source must be declared above the copy in the companion.
     */
    private constructor(
        photo: StaticPhoto,
        group: String,
        @StringRes title: Int? = null,
        @DrawableRes guideDrawable: Int? = null
    ) : this(
        photo.key,
        group,
        photo.fileKey,
        title ?: photo.title,
        photo.categoryKey,
        guideDrawable ?: photo.guideDrawable,
        photo.skipable,
        photo.twoDFlowOnly,
        photo.flippableGuide
    )

    /**
     * Rebuilds a photo from a Parcel written by writeToParcel, reading in exactly that write
     * order: four strings with two ints among them, then three bytes. A null string read becomes
     * "" rather than failing. Each flag is true for any nonzero byte, so a written 1 reads back
     * true and 0 reads back false. The result is a new instance, and since equals is not
     * overridden it is not equal to the companion constant it came from. It will therefore not be
     * found as a key in RIGHT_HAND_MAPPING.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    )

    /**
     * Returns 0 because the parcel carries only strings, ints and bytes and no file descriptors,
     * the one case where CONTENTS_FILE_DESCRIPTOR would be reported.
     */
    override fun describeContents() = 0

    /**
     * Writes the nine constructor values in parameter order; flags is not used. Any change here
     * must be mirrored in the Parcel constructor, because Parcel is read by position and a reorder
     * shifts every later field. For example, swapping title and guideDrawable would give each
     * photo the other's resource id.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A right-hand-drive copy shares its source's key, for instance "det4" for both
        // LEFT_FRONT_SEAT and RIGHT_FRONT_SEAT_RHD, so after parceling the key alone does not tell
        // such a pair apart.
        dest.writeString(key)
        // Within each source and copy pair the group always differs, for example
        // "interior_left_front_seat_3_4" against "interior_right_front_seat_3_4".
        dest.writeString(group)
        dest.writeString(fileKey)
        // Title and guideDrawable are resource ids generated at build time, so they name the same
        // resources only for a reader built from the same resources.
        dest.writeInt(title)
        // For every built-in photo the category is one of EXTERIOR_KEY, INTERIOR_KEY or
        // MISCELLANEOUS_KEY.
        dest.writeString(categoryKey)
        // The default -1 is written unchanged for photos declared without a guide drawable, such
        // as KEYS, BACK_VENTS or THUMBNAIL.
        dest.writeInt(guideDrawable)
        // Each Boolean takes one byte, 1 or 0. Skipable is written with its current value, so a
        // parcel made after setSkipable carries the changed flag rather than the declared one.
        dest.writeByte(if (skipable) 1 else 0)
        // Among built-ins this writes 1 only for EXTERIOR_FRONT_LEFT, EXTERIOR_BACK_LEFT,
        // EXTERIOR_BACK_RIGHT, EXTERIOR_RIGHT and their four RHD copies.
        dest.writeByte(if (twoDFlowOnly) 1 else 0)
        // Among built-ins only ODOMETER writes 0 here; every other photo and every copy keeps the
        // default true.
        dest.writeByte(if (flippableGuide) 1 else 0)
    }

    /**
     * This changes the instance in place and returns that same instance, not a copy. The companion
     * constants are shared, so the new value shows up in every list, map and registry entry that
     * holds them. The DEFAULT_* getters call this on every read, each with the value the photo is
     * declared with, so reading them changes no photo.
     */
    fun setSkipable(skipable: Boolean) = apply {
        // Java sees the property's own setter as setSkipableFlag because of its JvmName, so
        // setSkipable from Java reaches this chaining method. DEFAULT_EXTERIOR_PHOTO_TYPES and
        // DEFAULT_STATIC_PHOTO_TYPES call this on every read. As a result, if ODOMETER was earlier
        // set to false, the next read of DEFAULT_STATIC_PHOTO_TYPES sets it back to true. RHD
        // copies hold their own flag, so EXTERIOR_FRONT_RIGHT_RHD stays false whatever
        // EXTERIOR_FRONT_LEFT is later set to.
        this.skipable = skipable
    }

    /**
     * Forwards to the toStaticPhotoConfig extension from the internal model package on this
     * instance. Nothing is cached, so each call runs the extension again.
     */
    fun asStaticPhotoConfig(): StaticPhotoConfig = toStaticPhotoConfig()

    @KeepLib
    @Suppress("unused")
    companion object {
        /**
         * Category key that all built-in exterior [StaticPhoto] instances belong to
         */
        const val EXTERIOR_KEY = "Exterior"
        /**
         * Category key that all built-in interior [StaticPhoto] instances belong to
         */
        const val INTERIOR_KEY = "Interior"
        /**
         * Category key that all built-in miscellaneous category [StaticPhoto] instances belong to
         */
        const val MISCELLANEOUS_KEY = "Miscellaneous"

        /**
         * Odometer with Mileage reading static photo
         */
        @JvmField
        val ODOMETER =
            StaticPhoto(
                "det1",
                "odometer",
                "ODOMETER",
                R.string.fyu_detail_photo_odometer,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_odometer,
                flippableGuide = false
            )

        /**
         * Center console display of head unit controls static photo
         */
        @JvmField
        val CENTER_CONSOLE_DISPLAY =
            StaticPhoto(
                "det2",
                "center_dash_console_head_on",
                "CONSOLE",
                R.string.fyu_detail_photo_console,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_center_console_display
            )

        /**
         * VIN plate static photo
         */
        @JvmField
        val VIN_PLATE =
            StaticPhoto(
                "det3",
                "vin",
                "VIN_PLATE",
                R.string.fyu_detail_photo_vin_plate,
                MISCELLANEOUS_KEY,
                R.drawable.sdk_car_detail_photo_emissions_sticker,
                skipable = false
            )

        /**
         * Emissions Sticker static photo
         */
        @JvmField
        val EMISSIONS_STICKER =
            StaticPhoto(
                "det30",
                "emissions_sticker",
                "EMISSIONS_STICKER",
                R.string.fyu_detail_photo_emissions_sticker,
                MISCELLANEOUS_KEY,
                R.drawable.sdk_car_detail_photo_emissions_sticker
            )

        /**
         * Driver's side front interior seat static photo
         */
        @JvmField
        val LEFT_FRONT_SEAT =
            StaticPhoto(
                "det4",
                "interior_left_front_seat_3_4",
                "FRONT_DRIVER_INTERIOR",
                R.string.fyu_detail_photo_front_driver_interior,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_front_drivers_seat
            )

        /**
         * Right hand drive equivalent to [LEFT_FRONT_SEAT]
         */
        @JvmField
        val RIGHT_FRONT_SEAT_RHD =
            StaticPhoto(LEFT_FRONT_SEAT, "interior_right_front_seat_3_4", R.string.fyu_detail_photo_front_passenger_seat)

        /**
         * Passenger's side front interior seat static photo
         */
        @JvmField
        val RIGHT_FRONT_SEAT =
            StaticPhoto(
                "det19",
                "interior_right_front_seat_3_4",
                "FRONT_PASSENGER_SEAT",
                R.string.fyu_detail_photo_front_passenger_seat,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_front_passenger_seat
            )

        /**
         * Right hand drive equivalent to [RIGHT_FRONT_SEAT]
         */
        @JvmField
        val LEFT_FRONT_SEAT_RHD =
            StaticPhoto(RIGHT_FRONT_SEAT, "interior_left_front_seat_3_4", R.string.fyu_detail_photo_front_driver_interior)

        /**
         * Driver's side back interior seat static photo
         */
        @JvmField
        val LEFT_SEAT_BACK =
            StaticPhoto(
                "det5",
                "interior_left_back_seat",
                "SECOND_ROW_SEAT",
                R.string.fyu_detail_photo_second_row_seat,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_left_back_seat_1
            )

        /**
         * Right hand drive equivalent to [LEFT_SEAT_BACK]
         */
        @JvmField
        val RIGHT_SEAT_BACK_RHD =
            StaticPhoto(LEFT_SEAT_BACK, "interior_right_back_seat", R.string.fyu_detail_photo_second_row_seat_right)

        /**
         * Cargo van third row seats static photo
         */
        @JvmField
        val VAN_THIRD_ROW =
            StaticPhoto(
                "det6",
                "3rd_row",
                "THIRD_ROW_SEAT",
                R.string.fyu_detail_photo_third_row_seat,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_van_3rd_row
            )

        /**
         * Inside trunk static photo
         */
        @JvmField
        val TRUNK =
            StaticPhoto(
                "det7",
                "inside_trunk",
                "TRUNK",
                R.string.fyu_detail_photo_trunk,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_trunk
            )

        /**
         * Car engine under hood static photo
         */
        @JvmField
        val ENGINE =
            StaticPhoto(
                "det8",
                "under_hood",
                "ENGINE",
                R.string.fyu_detail_photo_engine,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_engine
            )

        /**
         * Car's front left exterior view static photo
         */
        @JvmField
        val EXTERIOR_FRONT_LEFT =
            StaticPhoto(
                key = "det9",
                group = "external_left_front_3_4",
                fileKey = "FRONT_DRIVER_SIDE",
                title = R.string.fyu_detail_photo_exterior_front_left,
                categoryKey =  EXTERIOR_KEY,
                guideDrawable = R.drawable.sdk_car_detail_photo_ext_front_left,
                skipable = false,
                twoDFlowOnly = true
            )

        /**
         * Right hand drive equivalent to [EXTERIOR_FRONT_LEFT]
         */
        @JvmField
        val EXTERIOR_FRONT_RIGHT_RHD =
            StaticPhoto(EXTERIOR_FRONT_LEFT, "external_right_front_3_4", R.string.fyu_detail_photo_exterior_front_right)

        /**
         * Car's back left exterior view static photo
         */
        @JvmField
        val EXTERIOR_BACK_LEFT =
            StaticPhoto(
                key = "det10",
                group = "external_back_left_3_4",
                fileKey = "REAR_DRIVER_SIDE",
                title = R.string.fyu_detail_photo_exterior_back_left,
                categoryKey = EXTERIOR_KEY,
                guideDrawable = R.drawable.sdk_car_detail_photo_ext_back_left,
                twoDFlowOnly = true
            )

        /**
         * Right hand drive equivalent to [EXTERIOR_BACK_LEFT]
         */
        @JvmField
        val EXTERIOR_BACK_RIGHT_RHD =
            StaticPhoto(EXTERIOR_BACK_LEFT, "external_right_back_3_4", R.string.fyu_detail_photo_exterior_back_right)

        /**
         * Car's back right exterior view static photo
         */
        @JvmField
        val EXTERIOR_BACK_RIGHT =
            StaticPhoto(
                key = "det11",
                group = "external_right_back_3_4",
                fileKey = "REAR_PASSENGER_SIDE",
                title = R.string.fyu_detail_photo_exterior_back_right,
                categoryKey = EXTERIOR_KEY,
                guideDrawable = R.drawable.sdk_car_detail_photo_ext_back_right,
                twoDFlowOnly = true
            )

        /**
         * Right hand drive equivalent to [EXTERIOR_BACK_RIGHT]
         */
        @JvmField
        val EXTERIOR_BACK_LEFT_RHD =
            StaticPhoto(EXTERIOR_BACK_RIGHT, "external_back_left_3_4", R.string.fyu_detail_photo_exterior_back_left)

        /**
         * Car's right exterior view static photo
         */
        @JvmField
        val EXTERIOR_RIGHT =
            StaticPhoto(
                key = "det12",
                group = "external_right_side_profile",
                fileKey = "FRONT_PASSENGER_SIDE",
                title = R.string.fyu_detail_photo_exterior_right,
                categoryKey = EXTERIOR_KEY,
                guideDrawable = R.drawable.sdk_car_detail_photo_ext_right,
                twoDFlowOnly = true
            )

        /**
         * Right hand drive equivalent to [EXTERIOR_RIGHT]
         */
        @JvmField
        val EXTERIOR_LEFT_RHD =
            StaticPhoto(EXTERIOR_RIGHT, "external_left_side_profile", R.string.fyu_detail_photo_exterior_left)

        /**
         * Full dashboard static photo
         */
        @JvmField
        val FULL_DASHBOARD =
            StaticPhoto(
                "det13",
                "dashboard_wide_head_on",
                "FULL_DASHBOARD",
                R.string.fyu_detail_photo_full_dashboard,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_full_dashboard
            )

        /**
         * Angled dashboard (driver's side) static photo
         */
        @JvmField
        val LEFT_DASH =
            StaticPhoto(
                "det14",
                "interior_left_dash_3_4",
                "ANGLED_DASHBOARD",
                R.string.fyu_detail_photo_angled_dashboard,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_angled_dashboard
            )

        /**
         * Right hand drive equivalent to [LEFT_DASH]
         */
        @JvmField
        val RIGHT_DASH_RHD =
            StaticPhoto(LEFT_DASH, "interior_right_dash_3_4", R.string.fyu_detail_photo_angled_dashboard_right)

        /**
         * Back of the car's front seats (passenger's side) static photo
         */
        @JvmField
        val RIGHT_BACK_OF_FRONT_SEAT =
            StaticPhoto(
                "det15",
                "interior_right_back_of_front_seats",
                "BACK_OF_FRONT_SEAT",
                R.string.fyu_detail_photo_back_of_front_seat,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_back_of_front_seat
            )

        /**
         * Right hand drive equivalent to [RIGHT_BACK_OF_FRONT_SEAT]
         */
        @JvmField
        val LEFT_BACK_OF_FRONT_SEAT_RHD =
            StaticPhoto(
                RIGHT_BACK_OF_FRONT_SEAT,
                "interior_left_back_of_front_seats",
                R.string.fyu_detail_photo_back_of_front_seat_left
            )

        /**
         * Back-up camera exterior view static photo
         */
        @JvmField
        val BACK_UP_CAMERA =
            StaticPhoto(
                "det16",
                "backup_camera",
                "BACK_UP_CAMERA",
                R.string.fyu_detail_photo_back_up_camera,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_back_up_camera
            )

        /**
         * Back exterior view static photo
         */
        @JvmField
        val EXTERIOR_BACK =
            StaticPhoto(
                "det17",
                "external_back_head_on",
                "EXTERIOR_BACK",
                R.string.fyu_detail_photo_exterior_back,
                EXTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_ext_back
            )

        /**
         * Front exterior view static photo
         */
        @JvmField
        val EXTERIOR_FRONT =
            StaticPhoto(
                "det18",
                "external_front_head_on",
                "EXTERIOR_FRONT",
                R.string.fyu_detail_photo_exterior_front,
                EXTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_ext_front
            )

        /**
         * Car's glove compartment static photo
         */
        @JvmField
        val GLOVE_COMPARTMENT =
            StaticPhoto(
                "det20",
                "glove_compartment_head_on",
                "GLOVE_COMPARTMENT",
                R.string.fyu_detail_photo_glove_compartment,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_glove_compartment
            )

        /**
         * Car's steering wheel and vehicle graphics static photo
         */
        @JvmField
        val STEERING_WHEEL =
            StaticPhoto(
                "det21",
                "steering_wheel",
                "STEERING_WHEEL",
                R.string.fyu_detail_photo_steering_wheel,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_steering_wheel
            )

        /**
         * Car's sunroof static photo
         */
        @JvmField
        val SUNROOF =
            StaticPhoto("det22", "sunroof", "SUNROOF", R.string.fyu_detail_photo_sunroof, INTERIOR_KEY, R.drawable.sdk_car_detail_photo_sunroof)

        /**
         * Electric cars charger cord static photo
         */
        @JvmField
        val ELECTRIC_CHARGER_CORD =
            StaticPhoto(
                "det23",
                "charging_cables",
                "ELECTRIC_CHARGER_CORD",
                R.string.fyu_detail_photo_electric_charger_cord,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_electric_charger_cord
            )

        /**
         * Electric car engine under hood static photo.
         */
        @JvmField
        val ELECTRIC_ENGINE =
            StaticPhoto(
                "det24",
                "under_hood",
                "ELECTRIC_ENGINE",
                R.string.fyu_detail_photo_engine,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_electric_engine
            )

        /**
         * Cargo van third row down static photo
         */
        @JvmField
        val VAN_THIRD_ROW_DOWN =
            StaticPhoto(
                "det25",
                "3rd_row_folded_down",
                "VAN_THIRD_ROW_DOWN",
                R.string.fyu_detail_photo_van_third_row_down,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_van_3rd_row_down
            )

        /**
         * Cargo van TV flipped down static photo
         */
        @JvmField
        val VAN_FLIP_TV =
            StaticPhoto(
                "det26",
                "flip_down_tv",
                "VAN_FLIP_TV",
                R.string.fyu_detail_photo_van_flip_tv,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_van_flip_tv
            )

        /**
         * Cargo van trunk static photo
         */
        @JvmField
        val VAN_TRUNK =
            StaticPhoto(
                "det27",
                "inside_trunk",
                "VAN_TRUNK",
                R.string.fyu_detail_photo_trunk,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_van_trunk
            )

        /**
         * Truck bed length static photo
         */
        @JvmField
        val TRUCK_BED_LENGTH =
            StaticPhoto(
                "det28",
                "truck_bed_length",
                "TRUCK_BED_LENGTH",
                R.string.fyu_detail_photo_truck_bed_length,
                EXTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_truck_bed_length
            )

        /**
         * Truck bed static photo
         */
        @JvmField
        val TRUCK_BED =
            StaticPhoto(
                "det29",
                "truck_bed",
                "TRUCK_BED",
                R.string.fyu_detail_photo_truck_bed,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_truck_bed_down
            )

        /**
         * Key static photo
         */
        @JvmField
        val KEYS =
            StaticPhoto(
                "det31",
                "keys",
                "KEYS",
                R.string.fyu_detail_photo_keys,
                MISCELLANEOUS_KEY,
                -1
            )

        /**
         * Center dashboard navigation static photo
         */
        @JvmField
        val NAVIGATION =
            StaticPhoto(
                "det32",
                "navigation",
                "NAVIGATION",
                R.string.fyu_detail_photo_navigation,
                INTERIOR_KEY,
                R.drawable.sdk_car_detail_photo_center_console_display
            )

        /**
         * Back vents static photo
         */
        @JvmField
        val BACK_VENTS =
            StaticPhoto(
                "det33",
                "back_vents",
                "BACK_VENTS",
                R.string.fyu_detail_photo_back_vents,
                INTERIOR_KEY,
                -1
            )

        /**
         * Seat controls static photo
         */
        @JvmField
        val SEAT_CONTROLS =
            StaticPhoto(
                "det34",
                "seat_controls",
                "SEAT_CONTROLS",
                R.string.fyu_detail_photo_seat_controls,
                INTERIOR_KEY,
                -1
            )

        /**
         * Left side dash static photo
         */
        @JvmField
        val LEFT_SIDE_DASH =
            StaticPhoto(
                "det35",
                "left_side_dash",
                "LEFT_SIDE_DASH",
                R.string.fyu_detail_photo_left_side_dash,
                INTERIOR_KEY,
                -1
            )

        /**
         * Right side dash static photo
         */
        @JvmField
        val RIGHT_SIDE_DASH_RHD =
            StaticPhoto(LEFT_SIDE_DASH, "right_side_dash", R.string.fyu_detail_photo_right_side_dash)

        /**
         * Headliner static photo.
         */
        @JvmField
        val HEADLINER =
            StaticPhoto("det36", "headliner", "HEADLINER", R.string.fyu_detail_photo_headliner, INTERIOR_KEY, -1)

        /**
         * Thumbnail static photo
         */
        @JvmField
        val THUMBNAIL =
            StaticPhoto("det999", "thumbnail", "THUMBNAIL", R.string.fyu_detail_photo_thumbnail, MISCELLANEOUS_KEY, -1)

        /**
         * All static photo types to be used in left hand drive flows (US, Canada, etc.)
         */
        @JvmField
        val STATIC_PHOTO_TYPES_LHD =
            mutableListOf(
                ODOMETER,
                CENTER_CONSOLE_DISPLAY,
                VIN_PLATE,
                EMISSIONS_STICKER,
                LEFT_FRONT_SEAT,
                LEFT_SEAT_BACK,
                VAN_THIRD_ROW,
                TRUNK,
                ENGINE,
                EXTERIOR_FRONT_LEFT,
                EXTERIOR_BACK_LEFT,
                EXTERIOR_BACK_RIGHT,
                EXTERIOR_RIGHT,
                FULL_DASHBOARD,
                LEFT_DASH,
                RIGHT_BACK_OF_FRONT_SEAT,
                BACK_UP_CAMERA,
                EXTERIOR_BACK,
                EXTERIOR_FRONT,
                RIGHT_FRONT_SEAT,
                GLOVE_COMPARTMENT,
                STEERING_WHEEL,
                SUNROOF,
                ELECTRIC_CHARGER_CORD,
                ELECTRIC_ENGINE,
                VAN_THIRD_ROW_DOWN,
                VAN_FLIP_TV,
                VAN_TRUNK,
                TRUCK_BED_LENGTH,
                TRUCK_BED,
                KEYS,
                NAVIGATION,
                BACK_VENTS,
                SEAT_CONTROLS,
                LEFT_SIDE_DASH,
                HEADLINER
            )

        /**
         * All static photo types to be used in Right hand drive flows (UK, Australia, etc.)
         */
        @JvmField
        val STATIC_PHOTO_TYPES_RHD =
            mutableListOf(
                RIGHT_SEAT_BACK_RHD,
                EXTERIOR_FRONT_RIGHT_RHD,
                LEFT_FRONT_SEAT_RHD,
                EXTERIOR_LEFT_RHD,
                RIGHT_DASH_RHD,
                LEFT_BACK_OF_FRONT_SEAT_RHD,
                RIGHT_FRONT_SEAT_RHD,
                RIGHT_SIDE_DASH_RHD,
                EXTERIOR_BACK_RIGHT_RHD,
                EXTERIOR_BACK_LEFT_RHD
            )

        /**
         * All static photo types -- (typically means both [STATIC_PHOTO_TYPES_LHD] and [STATIC_PHOTO_TYPES_RHD])
         */
        @JvmField
        val ALL_STATIC_PHOTO_TYPES: List<StaticPhoto> =
            STATIC_PHOTO_TYPES_LHD + STATIC_PHOTO_TYPES_RHD + mutableListOf(THUMBNAIL)

        /**
         * Maps left hand drive static photos to their right hand drive equivalents
         */
        @JvmField
        val RIGHT_HAND_MAPPING =
            mutableMapOf(
                LEFT_SIDE_DASH to RIGHT_SIDE_DASH_RHD,
                RIGHT_FRONT_SEAT to LEFT_FRONT_SEAT_RHD,
                LEFT_FRONT_SEAT to RIGHT_FRONT_SEAT_RHD,
                RIGHT_BACK_OF_FRONT_SEAT to LEFT_BACK_OF_FRONT_SEAT_RHD,
                LEFT_DASH to RIGHT_DASH_RHD,
                EXTERIOR_RIGHT to EXTERIOR_LEFT_RHD,
                EXTERIOR_BACK_LEFT to EXTERIOR_BACK_RIGHT_RHD,
                EXTERIOR_BACK_RIGHT to EXTERIOR_BACK_LEFT_RHD,
                EXTERIOR_FRONT_LEFT to EXTERIOR_FRONT_RIGHT_RHD,
                LEFT_SEAT_BACK to RIGHT_SEAT_BACK_RHD
            )

        // This block runs once, after every property above it, so ALL_STATIC_PHOTO_TYPES is
        // complete: 36 LHD photos, 10 RHD copies and THUMBNAIL, which appears in no other list,
        // for 47 entries in all. The DEFAULT_* getters below are computed on each read and play no
        // part here, and CREATOR is assigned only after this block finishes.
        init {
            // The list passed here holds ten key values twice, once for each LHD source and once
            // for its RHD copy. Some groups also appear twice: "under_hood" for ENGINE and
            // ELECTRIC_ENGINE, "inside_trunk" for TRUNK and VAN_TRUNK, and
            // "interior_right_front_seat_3_4" for RIGHT_FRONT_SEAT and RIGHT_FRONT_SEAT_RHD. Any
            // lookup by key or by group over this list can therefore meet more than one match.
            StaticPhotoRegistry.registerAll(ALL_STATIC_PHOTO_TYPES)
        }

        /**
         * Default exterior semantic types
         */
        @JvmStatic
        val DEFAULT_EXTERIOR_PHOTO_TYPES: Array<StaticPhoto>
            get() =
                arrayOf(
                    EXTERIOR_FRONT_LEFT.setSkipable(false),
                    EXTERIOR_BACK_LEFT.setSkipable(true),
                    EXTERIOR_BACK_RIGHT.setSkipable(true),
                    EXTERIOR_RIGHT.setSkipable(true)
                )

        /**
         * Default static photo capture semantic types
         */
        @JvmStatic
        val DEFAULT_STATIC_PHOTO_TYPES: List<StaticPhoto>
            get() =
                listOf(
                    ODOMETER.setSkipable(true),
                    CENTER_CONSOLE_DISPLAY.setSkipable(true),
                    VIN_PLATE.setSkipable(false),
                    LEFT_FRONT_SEAT.setSkipable(true),
                    LEFT_SEAT_BACK.setSkipable(true),
                    VAN_THIRD_ROW.setSkipable(true),
                    TRUNK.setSkipable(true),
                    ENGINE.setSkipable(true),
                    EXTERIOR_FRONT_LEFT.setSkipable(false),
                    EXTERIOR_BACK_LEFT.setSkipable(true),
                    EXTERIOR_BACK_RIGHT.setSkipable(true),
                    EXTERIOR_RIGHT.setSkipable(true)
                )

        /**
         * Parcelable implementation creator
         */
        @Suppress("unused")
        @JvmField
        val CREATOR =
            object : Parcelable.Creator<StaticPhoto> {
                // Android calls this when a StaticPhoto is read back from a Parcel. It delegates
                // to the private Parcel constructor, which reads fields in writeToParcel's order
                // and always yields a fresh instance.
                override fun createFromParcel(parcel: Parcel) = StaticPhoto(parcel)

                // Returns a StaticPhoto?[] of the requested size with every slot null, for Parcel
                // to fill when reading a typed array; a size of 0 gives an empty array.
                override fun newArray(size: Int): Array<StaticPhoto?> = arrayOfNulls(size)
            }
    }
}
