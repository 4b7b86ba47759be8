package com.beltevik.sdk.share.util

/**
 * Text of an empty array, treated as carrying no content.
 */
private const val EMPTY_ARRAY_TEXT = "[]"

/**
 * @return `true` if this string is neither null nor blank.
 */
internal fun String?.isNonBlank() = this != null && this.isNotBlank()

/**
 * @return `true` if this string is not blank and not the empty-array text.
 */
internal fun String?.isMeaningful(): Boolean = this.isNonBlank() && this != EMPTY_ARRAY_TEXT
