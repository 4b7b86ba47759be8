package com.beltevik.sdk.share.upload

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.ext.internal.FyuseDataManager
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale

/**
 * This is a simple class for managing the data for uploading.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class UploadDataManager(dataManager: FyuseDataManager) :
    FyuseDataManager(dataManager) {

  private val dir: File
    get() = fyuseDirectory

  /**
   * Deletes the slice files in a fyuse
   */
  fun deleteSliceFiles() {
    val list = dir.list()
    // Every file with this prefix is deleted, whatever its extension. If the directory cannot be
    // listed, nothing is deleted.
    list?.filter { it.startsWith("fyuse_h264_slice") }?.forEach { File(dir, it).delete() }
  }

  /**
   * @param sliceNumber The slice number
   * @return The slice location
   */
  fun sliceFile(sliceNumber: Int): File {
    val filename = String.format(Locale.US, "fyuse_h264_slice%s.mp4", sliceNumber)
    return File(dir, filename)
  }

  /**
   * @param filename The name of a file
   * @return A handle to the file in question
   */
  fun fileFor(filename: String) = File(dir, filename)

  /**
   * @param index The index of the slice to be obtained, starting from 0
   * @return A [java.io.File] handle for the video slice. This might or might not exist at the creation time of this call.
   */
  fun createSliceFile(index: Int): File {
    // Index 3 gives "fyuse_h264_slice3.mp4". That is the same name sliceFile(3) builds, and it
    // matches the prefix deleteSliceFiles removes.
    val filename = String.format(Locale.US, "fyuse_h264_slice%d.mp4", index)
    val file = File(dir, filename)
    // Only a directory at this path is replaced. An existing file is returned untouched, and a
    // missing file is not created here.
    if (file.exists() && file.isDirectory) {
      file.delete()
      try {
        file.createNewFile()
      } catch (e: IOException) {
        DLog.error(TAG, "Unable to create slice file: $index", e)
      }
    }
    return file
  }

  /**
   *
   * @return A handle of the raw file.
   * @throws FileNotFoundException if there is no file at the expected location.
   */
  val existingRawFile: File
    @Throws(FileNotFoundException::class)
    get() {
      if (!videoFile().exists()) {
        // The missing path is put in the message; nothing is created.
        throw FileNotFoundException("Raw could not be obtained, file does not exist: " + videoFile())
      }
      return videoFile()
    }

  /**
   * @return A handle of the stabilized file of format fyuse_stabilized.mp4
   */
  val stabilizedFile: File
    get() {
      return File(dir, "fyuse_stabilized.mp4")
    }

  /**
   * @return The file in the local store containing the tags.json file.
   */
  val tagsFile: File
    get() {
      return File(dir, "tags.json")
    }

  companion object {
    private const val TAG = "UploadDataManager"
  }
}
