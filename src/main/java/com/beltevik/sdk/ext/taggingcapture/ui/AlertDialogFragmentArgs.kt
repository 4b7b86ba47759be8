/*
 * Carries the arguments for the alert dialog destination through a navigation Bundle. toBundle
 * stores each field under its own string key and fromBundle reads them back under the same keys.
 * The two methods must use matching key names, or a value written by one falls back to its default
 * in the other.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.os.Bundle
import androidx.navigation.NavArgs

data class AlertDialogFragmentArgs(
    val key: String,
    val title: Int = 0,
    val message: Int = 0,
    val positive: Int = 0,
    val negative: Int = 0,
    val cancelable: Boolean = true
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("key", this.key)
        result.putInt("title", this.title)
        result.putInt("message", this.message)
        result.putInt("positive", this.positive)
        result.putInt("negative", this.negative)
        result.putBoolean("cancelable", this.cancelable)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AlertDialogFragmentArgs {
            // Assigns this class's loader to the bundle before any value is read from it.
            bundle.classLoader = AlertDialogFragmentArgs::class.java.classLoader
            val __key : String
            // key is the one required argument: a missing entry or a stored null both throw
            // IllegalArgumentException instead of falling back to a default.
            if (bundle.containsKey("key")) {
                __key = bundle.getString("key") ?: throw IllegalArgumentException("Argument \"key\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"key\" is missing and does not have an android:defaultValue")
            }
            val __title : Int
            // Missing int entries fall back to 0, matching the constructor defaults, so a bundle
            // holding only key yields 0 for title, message, positive and negative.
            __title = if (bundle.containsKey("title")) {
                bundle.getInt("title")
            } else {
                0
            }
            val __message : Int
            __message = if (bundle.containsKey("message")) {
                bundle.getInt("message")
            } else {
                0
            }
            val __positive : Int
            __positive = if (bundle.containsKey("positive")) {
                bundle.getInt("positive")
            } else {
                0
            }
            val __negative : Int
            __negative = if (bundle.containsKey("negative")) {
                bundle.getInt("negative")
            } else {
                0
            }
            val __cancelable : Boolean
            __cancelable = if (bundle.containsKey("cancelable")) {
                bundle.getBoolean("cancelable")
            } else {
                // cancelable falls back to true, unlike the int fields.
                true
            }
            return AlertDialogFragmentArgs(__key, __title, __message, __positive, __negative, __cancelable)
        }
    }
}
