package com.beltevik.sdk.viewer.internal.tags.model

import androidx.annotation.RestrictTo
import java.io.Serializable
import java.util.TreeMap

/**
 * Where one tag sits in each frame of a fyuse: x and y are 0..1 of the frame's width and height.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class Tag2DTracker(private val tag: Tag2) : Serializable {

  class TagSample(private val frame: Int, val x: Float, val y: Float) : Serializable {
    fun getFrame() = frame

    /** The same point of the same frame (the car session viewer matches its items to tags so). */
    fun matches(other: TagSample) = frame == other.frame && x == other.x && y == other.y
  }

  private val samples = TreeMap<Int, TagSample>()

  fun getTag(): TagModel = tag

  fun tag(): Tag2 = tag

  fun addPoint(frame: Int, x: Float, y: Float) {
    samples[frame] = TagSample(frame, x, y)
  }

  fun hasFrame(frame: Int) = samples.containsKey(frame)

  fun keyframeAt(frame: Int): TagSample? = samples[frame]

  fun getPoints(): Collection<TagSample> = samples.values
}
