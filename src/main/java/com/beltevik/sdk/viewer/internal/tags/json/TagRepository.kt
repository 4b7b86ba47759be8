package com.beltevik.sdk.viewer.internal.tags.json

import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.internal.tags.model.Tag2
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import com.beltevik.sdk.viewer.internal.tags.model.TagModel
import java.io.Serializable

/**
 * Holds the tag trackers that are read from or written to a tags JSON file.
 * Each tracker belongs to one [TagModel] and keeps its points per frame.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class TagRepository : Serializable {

    /**
     * Only addPoint updates this value; adding or removing a tracker leaves it unchanged.
     */
    var lastModifiedNanos: Long = 0
        private set

    private val trackerSet = mutableSetOf<Tag2DTracker>()

    /**
     * Returns the backing set itself, not a copy, so it shows later changes.
     */
    val trackers: Collection<Tag2DTracker>
        get() = trackerSet

    /**
     * Builds a new list on every access, in insertion order.
     */
    val tags: List<TagModel>
        get() = trackers.map { it.getTag() }

    /**
     * A Tag2 is required only when a new tracker must be made; an existing tracker is returned for
     * any TagModel. Otherwise it throws IllegalStateException.
     */
    private fun getOrCreateTracker(target: TagModel): Tag2DTracker {
        var tracker = findTracker(target)
        if (tracker == null) {
            if (target !is Tag2) {
                throw IllegalStateException("Currently only Tag2D tags are supported")
            }

            tracker = Tag2DTracker(target)
            trackerSet.add(tracker)
        }

        return tracker
    }

    /// Adds the given tracker instance into the repository
    fun addTracker(tracker: Tag2DTracker) {
        trackerSet.add(tracker)
    }

    fun removeTracker(target: TagModel) {
        findTracker(target)?.let {
            trackerSet.remove(it)
        }
    }

    /**
     * The first point for a tag creates its tracker.
     */
    fun addPoint(target: TagModel, frame: Int, x: Float, y: Float) {
        lastModifiedNanos = System.nanoTime()

        val tracker = getOrCreateTracker(target)

        tracker.addPoint(frame, x, y)
    }

    fun getTrackersAtFrame(frame: Int): Collection<Tag2DTracker> {
        return trackers.filter { it.hasFrame(frame) }
    }

    /// Finds the tracker associated with the given tag
    fun findTracker(target: TagModel?) = trackers.find { it.getTag() == target }

    /// Finds the tag whose content file matches the given one
    fun findByContentFile(contentFile: String): TagModel? {
        return trackers.find { it.getTag().getContentFile() == contentFile }?.getTag()
    }

    fun findByContentMediaFile(contentFile: String): TagModel? {
        return trackers.find { it.getTag().getContentMediaFile() == contentFile }?.getTag()
    }

    val isEmpty: Boolean
        get() = trackers.isEmpty()

    companion object {
        const val tagsFileName = "tags.json"
    }
}
