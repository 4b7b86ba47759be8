/*
 * Helpers that find tags by content file or URL, convert session tag entities into viewer Tag2 and
 * Tag2DTracker objects, and remap tracker frames onto a sampled frame set. Conversion resolves
 * relative paths against a base directory. remapFrames rewrites frame numbers as positions in
 * sampleFrameIndices.
 */
package com.beltevik.sdk.ext.sessionshare.session

import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.sessionshare.cache.toFile
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagTracker
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.share.util.sampleFrameIndices
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository
import com.beltevik.sdk.viewer.internal.tags.model.Tag2
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import java.io.File

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun List<TagWithData>.findMatchingTag(tag: Tag2?) = find {
    // Matches by file name first; a tag with no file, or a different file name, falls back to
    // comparing its URL with the viewer tag's content.
    if (it.tag.file != null && it.tag.file == tag?.getContentFile().toFile(false)?.name) {
        true
    } else {
        it.tag.url != null && it.tag.url == tag?.getContent()
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun List<TagWithData>.findTagByFile(key: String?) = find {
    it.tag.file != null && it.tag.file == key.toFile(false)?.name
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun List<TagWithData>.toTrackerCollection(baseFile: File): TagRepository = TagRepository().apply {
    this@toTrackerCollection.forEach {
        addTracker(it.toTracker2D(baseFile))
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun TagWithData.toTracker2D(baseFile: File): Tag2DTracker = Tag2DTracker(
    tag.toViewerTag(baseFile)
).also { tagTracker2dInternal ->
    tagTrackers.forEach {
        // Each tracker frame must be non-null here and is truncated from Float to Int.
        tagTracker2dInternal.addPoint(it.frame!!.toInt(), it.x, it.y)
    }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Tag.toViewerTag(baseFile: File): Tag2 {
    val tag = this
    return Tag2(tag.name, tag.type, description = tag.description, tag.updated).apply {
        tag.file?.let { relativePath ->
            setContentFile(File(baseFile, relativePath).absolutePath, false)
        }
        setContent(tag.url)
        tag.mediaFile?.let { relativePath ->
            setContentMediaFile(File(baseFile, relativePath).absolutePath)
        }
        tag.referenceFrame?.let { setReferenceFrameId(it.toInt()) }
        setContentMedia(tag.mediaUrl)
        setCategory(tag.category)
    }
}

fun List<TagWithData>.remapFrames(numberOfProcessedFrames: Int): List<TagWithData> {
    // Keys are original frame numbers and values their position in the sample list; with samples
    // [0, 5, 10], 5f maps to 1f. toMap keeps this order, which the search below treats as
    // ascending.
    val framesToSampledFrames = sampleFrameIndices(numberOfProcessedFrames)
        .mapIndexed { index, fl ->
            fl.toFloat() to index.toFloat()
        }.toMap()

    // Maps a frame that is not sampled to the index of the closest sampled frame.
    fun remapFrame(frame: Float?): Float? {
        return frame?.let {
            val nearestFrameIndex = framesToSampledFrames.keys.indexOfFirst { currentFrame ->
                currentFrame > it
            }

            // No key above the frame means it is past the last sample; index 0 means it is before
            // the first.
            if (nearestFrameIndex == -1) {
                framesToSampledFrames.values.last()
            } else if (nearestFrameIndex == 0) {
                framesToSampledFrames.values.first()
            } else {
                val framesList = framesToSampledFrames.keys.toTypedArray()
                framesToSampledFrames[
                    if (it - framesList[nearestFrameIndex - 1] > framesList[nearestFrameIndex] - it) {
                        framesList[nearestFrameIndex]
                    } else {
                        framesList[nearestFrameIndex - 1]
                    }
                ]
            }
        }
    }

    return map { tagWithData ->
        val (tag, tagTrackers, metaData) = tagWithData
        val newMappedFrames: List<TagTracker> = mutableListOf<TagTracker>().also { list ->
            for (oldTracker in tagTrackers) {
                // Trackers with no frame or on an unsampled frame are dropped, not moved.
                oldTracker.frame?.let { frame ->
                    framesToSampledFrames[frame]?.let { newFrame ->
                        list.add(
                            oldTracker.copy(frame = newFrame)
                        )
                    }
                }
            }
        }

        // An exact sample uses the map; otherwise the frame snaps to the nearest sample, and null
        // stays null.
        val newReferenceFrame = framesToSampledFrames[tag.referenceFrame] ?: remapFrame(tag.referenceFrame)

        // If every tracker was dropped, only the tracker on the old reference frame survives,
        // moved to the new one.
        val finalTrackers = if (newMappedFrames.isEmpty() && newReferenceFrame != null) {
            tagTrackers.find { it.frame == tag.referenceFrame }
                ?.copy(frame = newReferenceFrame)
                ?.let { listOf(it) }
                ?: emptyList()
        } else {
            newMappedFrames
        }
        TagWithData(tag.copy(referenceFrame = newReferenceFrame), finalTrackers, metaData)
    }
}

/**
 * A created value of -1 or a deleted flag makes a tag not live.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun TagWithData.isLive(): Boolean = tag.created != -1L && !tag.deleted
