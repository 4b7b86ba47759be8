/*
 * Checks a session's capture file against named quality rules and pairs the session's static photo
 * tags with their files. validateFyuse parses the file on the IO dispatcher and collects the names
 * of failed rules. When every rule passes, it stores the rule set as a marker so a repeat call
 * with the same rules returns at once. validateWithRules passes in the main capture file.
 * getTagsWithFiles resolves each tag's file, and loadTagFiles wraps those pairs as adapter
 * entries.
 */
package com.beltevik.sdk.ext.carmodeflow.damagetags

import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2.findStaticPhotoFile
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.ext.internal.FyuseDataManager
import com.beltevik.sdk.common.ext.internal.util.InternalFyuseUtils
import com.beltevik.sdk.ext.carmodeflow.list.StaticImageAdapter
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.sessionshare.model.IStaticPhoto
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.sessionshare.session.resolveSessionFile
import com.beltevik.sdk.ext.sessionshare.tags.StaticPhotoRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

@RestrictTo(RestrictTo.Scope.LIBRARY)
suspend fun Session.validateFyuse(
  file: File?,
  rules: ArrayList<String>?
): ArrayList<String> = withContext(Dispatchers.IO) {
  // A missing file yields an empty list, the same result as all rules passing, and no marker is
  // written.
  if (file == null) return@withContext ArrayList()
  val invalidRules = ArrayList<String>()
  // Cleared only on a parse failure, which stops the marker from being written later.
  var parsed = true

  if (rules.isNullOrEmpty()) {
    return@withContext invalidRules
  }

  // Skip validation if these rules already passed for this session
  if (getValidated() == rules.toString()) {
    return@withContext invalidRules
  }

  // use closes the manager when the block ends, including the early return@use after a parse
  // failure.
  FyuseDataManager(file, 1).use { fdm ->
    if (fdm.parse() != 0) {
      DLog.warn("Session", "Something is wrong, unable to read the fyuse")
      parsed = false
      return@use
    }

    // Only these two rule names are checked; any other name in rules is neither evaluated nor
    // reported.
    if (rules.contains("FyuseValidatorCarDetections")) {
      val carMetaInfo = fdm.getCarMetaInfo() ?: fdm.getFallbackCarMetaInfo()
      if (!InternalFyuseUtils.hasCarDetections(carMetaInfo)) invalidRules.add("FyuseValidatorCarDetections")
    }

    if (rules.contains("FyuseValidatorLoopClosure") && !fdm.getMetaInfo().getLoopClosureInfo().isLoopClosed()) invalidRules.add("FyuseValidatorLoopClosure")
  }

  // The marker is the list's toString(), so the order matters: [A, B] and [B, A] give different
  // markers, and a reordered list is validated again.
  if (parsed && invalidRules.isEmpty()) {
    try {
      setValidated(rules.toString())
    } catch (e: IOException) {
      DLog.error("Session", "Could not write validation result marker")
    }
  }
  invalidRules
}

/**
 * Returns the list of rules that were not met.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
suspend fun Session.validateWithRules(qualityRules: ArrayList<String>): ArrayList<String> {
  return validateFyuse(getMainCaptureFile(), qualityRules)
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal suspend fun Session?.loadTagFiles(): List<AdapterEntry<StaticImageAdapter.Container>> = withContext(Dispatchers.IO) {
  this@loadTagFiles?.run {
    return@run getTagsWithFiles()
      .map { (photo, file) -> AdapterEntry<StaticImageAdapter.Container>(1).also { it.data = StaticImageAdapter.Container(photo, file) } }
  } ?: emptyList()
}

/**
 * Matches each tag to the first known photo whose key equals the tag name and whose group equals
 * its description. Tags with no match or no file are dropped.
 */
@Deprecated("Remove in future version. Uses legacy approach of retrieving staticPhotos")
fun Session.getStaticPhotosLegacy(): List<Pair<IStaticPhoto, File>> {
  return getAllStaticPhotoTags()
    .map { tagData -> StaticPhotoRegistry.knownPhotos.firstOrNull { tagData.tag.name == it.key && tagData.tag.description == it.group }?.let { photo ->
      findStaticPhotoFile(photo)?.let { photo to it }
    } }
    .filterNotNull()
    .toList()
}

/**
 * Keeps the tag order and drops tags whose file cannot be resolved within the session.
 */
fun Session.getTagsWithFiles(): List<Pair<TagWithData, File>> {
  return getAllStaticPhotoTags()
    .map { tag -> resolveSessionFile(tag.tag.file)?.let { tag to it } }
    .filterNotNull()
    .toList()
}
