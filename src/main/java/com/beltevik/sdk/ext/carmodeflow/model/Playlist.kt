/*
 * Defines a vehicle type as a key, a string resource title and an ordered list of static photos,
 * plus a right-hand list built from that list once at construction. The companion holds fixed
 * instances. Each one spreads StaticPhoto.DEFAULT_EXTERIOR_PHOTO_TYPES first and then adds the
 * photos for its body type. ALL_PLAYLISTS gathers them so that findByKey can look one up by its
 * key string.
 */
package com.beltevik.sdk.ext.carmodeflow.model

import androidx.annotation.StringRes
import com.beltevik.sdk.ext.carmodeflow.R
import proguard.KeepLib

/**
 * Playlist of static photos for a vehicle type.
 *
 * @property key the uppercase String key representing the key of the playlist.
 * @property title the title of the playlist to be used in the view.
 * @property staticPhotos The list of static photos that apply to this playlist.
 * @property rightHandStaticPhotos A list of the right-hand equivalents of the [staticPhotos].
 *     Each element in this list corresponds to one at the same index of [staticPhotos].
 */
@KeepLib
class Playlist(key: String, @StringRes val title: Int, staticPhotos: ArrayList<StaticPhoto>) {
  /**
   * The key can only be set inside the class, and no shown code reassigns it after construction,
   * so it stays usable as the lookup value for findByKey.
   */
  var key: String = key
    private set
  var staticPhotos: List<StaticPhoto> = staticPhotos
    private set
  /**
   * This is built from the constructor list with map, which keeps both size and order, so index i
   * here matches index i of staticPhotos. A photo with no entry in StaticPhoto.RIGHT_HAND_MAPPING
   * is kept as it is, so only mapped photos differ between the two lists.
   */
  val rightHandStaticPhotos = staticPhotos.map { StaticPhoto.RIGHT_HAND_MAPPING[it] ?: it }

  @KeepLib
  companion object {

    /**
     * Unlike COUPE, this list has no SUNROOF entry; the rest of its order is the same.
     */
    @JvmField
    val CONVERTIBLE = Playlist("CONVERTIBLE", R.string.fyu_playlist_convertible, arrayListOf(*StaticPhoto.DEFAULT_EXTERIOR_PHOTO_TYPES, StaticPhoto.TRUNK, StaticPhoto.ENGINE, StaticPhoto.EMISSIONS_STICKER, StaticPhoto.VIN_PLATE, StaticPhoto.LEFT_FRONT_SEAT, StaticPhoto.LEFT_DASH, StaticPhoto.STEERING_WHEEL, StaticPhoto.ODOMETER, StaticPhoto.BACK_UP_CAMERA, StaticPhoto.GLOVE_COMPARTMENT, StaticPhoto.FULL_DASHBOARD, StaticPhoto.CENTER_CONSOLE_DISPLAY, StaticPhoto.LEFT_SEAT_BACK, StaticPhoto.RIGHT_FRONT_SEAT))

    @JvmField
    val COUPE = Playlist("COUPE", R.string.fyu_playlist_coupe, arrayListOf(*StaticPhoto.DEFAULT_EXTERIOR_PHOTO_TYPES, StaticPhoto.TRUNK, StaticPhoto.ENGINE, StaticPhoto.EMISSIONS_STICKER, StaticPhoto.VIN_PLATE, StaticPhoto.LEFT_FRONT_SEAT, StaticPhoto.LEFT_DASH, StaticPhoto.STEERING_WHEEL, StaticPhoto.ODOMETER, StaticPhoto.BACK_UP_CAMERA, StaticPhoto.GLOVE_COMPARTMENT, StaticPhoto.SUNROOF, StaticPhoto.FULL_DASHBOARD, StaticPhoto.CENTER_CONSOLE_DISPLAY, StaticPhoto.LEFT_SEAT_BACK,  StaticPhoto.RIGHT_FRONT_SEAT))

    /**
     * In place of ENGINE, this list has ELECTRIC_CHARGER_CORD followed by ELECTRIC_ENGINE.
     */
    @JvmField
    val ELECTRIC = Playlist("ELECTRIC", R.string.fyu_playlist_electric, arrayListOf(*StaticPhoto.DEFAULT_EXTERIOR_PHOTO_TYPES, StaticPhoto.TRUNK, StaticPhoto.ELECTRIC_CHARGER_CORD, StaticPhoto.ELECTRIC_ENGINE, StaticPhoto.EMISSIONS_STICKER, StaticPhoto.VIN_PLATE, StaticPhoto.LEFT_FRONT_SEAT, StaticPhoto.LEFT_DASH, StaticPhoto.STEERING_WHEEL, StaticPhoto.ODOMETER, StaticPhoto.BACK_UP_CAMERA, StaticPhoto.GLOVE_COMPARTMENT, StaticPhoto.SUNROOF, StaticPhoto.FULL_DASHBOARD, StaticPhoto.CENTER_CONSOLE_DISPLAY, StaticPhoto.LEFT_SEAT_BACK,  StaticPhoto.RIGHT_FRONT_SEAT))

    @JvmField
    val HATCHBACK = Playlist("HATCHBACK", R.string.fyu_playlist_hatchback, arrayListOf(*StaticPhoto.DEFAULT_EXTERIOR_PHOTO_TYPES, StaticPhoto.TRUNK, StaticPhoto.ENGINE, StaticPhoto.EMISSIONS_STICKER, StaticPhoto.VIN_PLATE, StaticPhoto.LEFT_FRONT_SEAT, StaticPhoto.LEFT_DASH, StaticPhoto.STEERING_WHEEL, StaticPhoto.ODOMETER, StaticPhoto.BACK_UP_CAMERA, StaticPhoto.GLOVE_COMPARTMENT, StaticPhoto.SUNROOF, StaticPhoto.FULL_DASHBOARD, StaticPhoto.CENTER_CONSOLE_DISPLAY, StaticPhoto.LEFT_SEAT_BACK,  StaticPhoto.RIGHT_FRONT_SEAT))

    @JvmField
    val SEDAN = Playlist("SEDAN", R.string.fyu_playlist_sedan, arrayListOf(*StaticPhoto.DEFAULT_EXTERIOR_PHOTO_TYPES, StaticPhoto.TRUNK, StaticPhoto.ENGINE, StaticPhoto.EMISSIONS_STICKER, StaticPhoto.VIN_PLATE, StaticPhoto.LEFT_FRONT_SEAT, StaticPhoto.LEFT_DASH, StaticPhoto.STEERING_WHEEL, StaticPhoto.ODOMETER, StaticPhoto.BACK_UP_CAMERA, StaticPhoto.GLOVE_COMPARTMENT, StaticPhoto.SUNROOF, StaticPhoto.FULL_DASHBOARD, StaticPhoto.CENTER_CONSOLE_DISPLAY, StaticPhoto.LEFT_SEAT_BACK,  StaticPhoto.RIGHT_FRONT_SEAT))

    /**
     * Uses VAN_TRUNK instead of TRUNK and adds the third-row, flip TV and RIGHT_BACK_OF_FRONT_SEAT
     * photos, so it is the longest list here.
     */
    @JvmField
    val SUV_VAN = Playlist("SUV_VAN", R.string.fyu_playlist_suv_van, arrayListOf(*StaticPhoto.DEFAULT_EXTERIOR_PHOTO_TYPES, StaticPhoto.VAN_TRUNK, StaticPhoto.ENGINE, StaticPhoto.EMISSIONS_STICKER, StaticPhoto.VIN_PLATE, StaticPhoto.LEFT_FRONT_SEAT, StaticPhoto.LEFT_DASH, StaticPhoto.STEERING_WHEEL, StaticPhoto.ODOMETER, StaticPhoto.BACK_UP_CAMERA, StaticPhoto.GLOVE_COMPARTMENT, StaticPhoto.SUNROOF, StaticPhoto.FULL_DASHBOARD, StaticPhoto.CENTER_CONSOLE_DISPLAY, StaticPhoto.LEFT_SEAT_BACK, StaticPhoto.VAN_THIRD_ROW, StaticPhoto.VAN_THIRD_ROW_DOWN, StaticPhoto.VAN_FLIP_TV,  StaticPhoto.RIGHT_FRONT_SEAT, StaticPhoto.RIGHT_BACK_OF_FRONT_SEAT))

    /**
     * Uses TRUCK_BED instead of TRUNK, leaves out LEFT_SEAT_BACK and ends with TRUCK_BED_LENGTH.
     */
    @JvmField
    val TRUCK = Playlist("TRUCK", R.string.fyu_playlist_truck, arrayListOf(*StaticPhoto.DEFAULT_EXTERIOR_PHOTO_TYPES, StaticPhoto.TRUCK_BED, StaticPhoto.ENGINE, StaticPhoto.EMISSIONS_STICKER, StaticPhoto.VIN_PLATE, StaticPhoto.LEFT_FRONT_SEAT, StaticPhoto.LEFT_DASH, StaticPhoto.STEERING_WHEEL, StaticPhoto.ODOMETER, StaticPhoto.BACK_UP_CAMERA, StaticPhoto.GLOVE_COMPARTMENT, StaticPhoto.SUNROOF, StaticPhoto.FULL_DASHBOARD, StaticPhoto.CENTER_CONSOLE_DISPLAY, StaticPhoto.RIGHT_FRONT_SEAT, StaticPhoto.TRUCK_BED_LENGTH))

    /**
     * Contains a list of all possible vehicle types.
     */
    @JvmField
    val ALL_PLAYLISTS = mutableListOf(CONVERTIBLE, COUPE, ELECTRIC, HATCHBACK, SEDAN, SUV_VAN, TRUCK)

    /**
     * The companion sets its properties in declaration order, so ALL_PLAYLISTS must stay below
     * every instance it lists, or it would hold nulls. Because that list is mutable, any playlist
     * added to it at runtime can also be found here.
     */
    @JvmStatic
    fun findByKey(key: String?): Playlist? {
      // A null key skips the search and returns null.
      if (key == null) return null
      // The match is exact and case-sensitive, so "sedan" finds nothing and returns null. If two
      // entries share a key, the first one in list order wins.
      return ALL_PLAYLISTS.find { it.key == key }
    }
  }
}
