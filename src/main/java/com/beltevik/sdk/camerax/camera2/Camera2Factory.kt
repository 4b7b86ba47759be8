/*
 * Discovers the device's Camera2 cameras, describes each as a Camera2CameraInfo and creates Camera
 * objects for chosen ids. The static companion helpers all delegate to one shared instance, so
 * every lookup goes through the same CameraManager. Listing flows from availableCameraIds, through
 * getAvailableCameraInformation, which reads characteristics per id, into resolveCameraId, which
 * applies a predicate. The companion then picks the back, front, tele or wide camera from those
 * results, or pairs up the physical cameras behind logical ones. Nothing is cached, so each lookup
 * reads the camera characteristics again.
 */
package com.beltevik.sdk.camerax.camera2

import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Build
import androidx.annotation.RequiresApi
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.Camera
import com.beltevik.sdk.camerax.camera.CameraFactory
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.LensFacing
import com.beltevik.sdk.camerax.camera.UseCase
import com.beltevik.sdk.camerax.camera.exceptions.CameraInfoUnavailableException
import com.beltevik.sdk.camerax.camera.findClosest
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.camera2.Camera2CameraImpl
import com.beltevik.sdk.camerax.internal.camera2.getCameraIds
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.internal.device.DeviceCapabilities
import proguard.KeepLib
import proguard.KeepPublic

@KeepPublic
class Camera2Factory(context: Context) : CameraFactory {
  companion object {

    /**
     * Built once, when the companion initialises, from the SDK-wide context; every static helper
     * below uses this instance and its CameraManager.
     */
    private val instance: Camera2Factory = Camera2Factory(FyuseSDK.getContext())

    private val backCameraFilter = BackCameraFilter
    private val frontCameraFilter = FrontCameraFilter

    @JvmStatic
    @KeepLib
    fun createCamera(
      cameraId: String,
      eventDispatcher: Dispatcher<Event>,
      lifecycleController: LifecycleController
    ): Camera {
      // No check is made here that the id is among availableCameraIds; the id is passed on as
      // given.
      return instance.getCamera(cameraId, eventDispatcher, lifecycleController)
    }

    @JvmStatic
    @KeepLib
    fun findCameras(cameraResolver: (CameraInfo) -> Boolean): Set<Camera2CameraInfo> {
      // An empty match becomes CameraInfoUnavailableException, so getBackCamera and getFrontCamera
      // never call first() on an empty set.
      val cameraInfo = instance.resolveCameraId(cameraResolver)
      if (cameraInfo.isEmpty()) {
        throw CameraInfoUnavailableException("No camera available matching the provided resolution")
      }
      return cameraInfo
    }

    /**
     * Find pairs of physical cameras behind the logical cameras
     *
     * @return array of [DualCamera].
     */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.P)
    @KeepLib
    fun findDualCameras(): kotlin.Array<DualCamera> {
      // Passes no lens facing, so pairs are collected from logical cameras of every facing.
      return instance.findDualCameras()
    }

    @JvmStatic
    @KeepLib
    fun getAllCameras(): Set<Camera2CameraInfo> {

      // Ids whose characteristics cannot be read are already dropped, so this set can be smaller
      // than availableCameraIds.
      val allCameras = instance.getAvailableCameraInformation()

      if (allCameras.isEmpty()) {
        throw CameraInfoUnavailableException("No camera available")
      }
      return allCameras
    }

    /**
     * First back facing camera
     * @return [Camera2CameraInfo.lensFacing] == [LensFacing.BACK]
     */
    @JvmStatic
    @KeepLib
    fun getBackCamera(): Camera2CameraInfo {
      // This is the first match in the order availableCameraIds yields, because Sequence.toSet
      // keeps insertion order.
      return findCameras(backCameraFilter).first()
    }

    @JvmStatic
    @KeepLib
    fun getFrontCamera(): Camera2CameraInfo {
      return findCameras(frontCameraFilter).first()
    }

    /**
     * tele camera is the camera with the biggest focal length among the cameras facing [facing]
     * that support 1920x1080 YUV. Null if it is the regular camera of that side or none is found.
     */
    @JvmStatic
    @KeepLib
    fun getTeleCamera(
      facing: LensFacing = LensFacing.BACK
    ): Camera2CameraInfo? {
      try {
        // The reference is the first camera of that facing; if the chosen candidate is that same
        // camera, the result is null rather than the default camera again.
        val referenceCamera = if (facing == LensFacing.BACK) {
          getBackCamera()
        } else {
          getFrontCamera()
        }

        // TeleCameraFilter matches facing only. The tele choice comes from keeping cameras that
        // have a 1920x1080 YUV size and taking the largest first focal length. Example: back
        // cameras at 4.2, 6.0 and 2.1 that all pass give the 6.0 one, unless it is also
        // getBackCamera().
        return findCameras(TeleCameraFilter(facing)).filter {
          it.findClosest(
            ImageResolution.TARGET_1920x1080,
            UseCase.YUV
          ) != null
        }
          .maxByOrNull { it.focalLengths[0] }
          ?.takeIf { it != referenceCamera }
      } catch (e: Exception) {
        // Reached on any exception in the block, including findCameras throwing when no camera has
        // that facing, or a camera with an empty focalLengths array.
        return null
      }
    }

    /**
     * wide camera is the camera with the smallest focal length among the cameras facing [facing]
     * that support 1920x1080 YUV. Null if it is the regular camera of that side or none is found.
     */
    @JvmStatic
    @KeepLib
    fun getWideCamera(
      facing: LensFacing = LensFacing.BACK
    ): Camera2CameraInfo? {
      try {
        // Mirrors getTeleCamera, but the smallest first focal length is chosen instead.
        val referenceCamera = if (facing == LensFacing.BACK) {
          getBackCamera()
        } else {
          getFrontCamera()
        }
        // Example: back cameras at 4.2, 6.0 and 2.1 that all support 1920x1080 YUV give the 2.1
        // one, or null if that camera is also the first back camera.
        return findCameras(WideCameraFilter(facing)).filter {
          it.findClosest(
            ImageResolution.TARGET_1920x1080,
            UseCase.YUV
          ) != null
        }
          .minByOrNull { it.focalLengths[0] }
          ?.takeIf { it != referenceCamera }
      } catch (e: Exception) {
        return null
      }
    }
  }

  /**
   * Looked up at construction; every factory method shares this manager.
   */
  private val cameraManager: CameraManager =
    context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

  override fun cameraIdsForLensFacing(lensFacing: LensFacing): Set<Camera2CameraInfo> {
    // Unlike findCameras, this returns an empty set rather than throwing when nothing matches.
    return resolveCameraId(LensFacingFilter(lensFacing))
  }

  @RequiresApi(Build.VERSION_CODES.P)
  fun findDualCameras(
    lensFacing: LensFacing? = null
  ): Array<DualCamera> {
    val results = mutableListOf<DualCamera>()
    val availableCameras = getAvailableCameraInformation()
      .asSequence()
      .filter {
        // A null facing keeps every camera; otherwise only cameras of that facing are searched.
        if (lensFacing == null) true else it.lensFacing == lensFacing
      }
      .toSet()

    availableCameras
      .asSequence()
      .filter { it.isLogicalCamera }
      .forEach { logicalCameraInfo ->
        // Every pair of physical cameras behind the logical camera
        val info = logicalCameraInfo.physicalCameraIds.toTypedArray()
        // Emits each unordered pair of physical ids once, in list order. For example, ids [a, b,
        // c] give (a,b), (a,c) and (b,c), so n ids yield n(n-1)/2 pairs and fewer than two ids
        // yield none.
        var i = 0
        while (i < info.size) {
          var j = i + 1
          while (j < info.size) {
            results.add(DualCamera(logicalCameraInfo, info[i], info[j]))
            j++
          }
          i++
        }
      }
    return results.toTypedArray()
  }

  /**
   * Recomputed on every read, trying three sources in order.
   */
  override val availableCameraIds: Set<String> get() {
    var arrayOfAllCameras = DeviceCapabilities.getInstance().allCameras

    // A non-empty list from DeviceCapabilities takes precedence over anything the CameraManager
    // reports.
    if (!arrayOfAllCameras.isNullOrEmpty()) return arrayOfAllCameras!!.toSet()

    // From here on, the capabilities list is either null or empty.
    val isConfigFlagEnabled = FyuseSDK.getConfig().getBoolean("a7a0a22cf7928f0a4ae4dd89a46ebe2c")
    // The second check is true only when the list is null. So the plain cameraIdList is used only
    // when the config flag is off and there is no list at all; an empty list, or the flag on,
    // falls through to getCameraIds.
    if (!isConfigFlagEnabled && arrayOfAllCameras?.isNotEmpty() != false) return cameraManager.cameraIdList.toSet()

    return cameraManager.getCameraIds()
  }

  fun getAvailableCameraInformation(): Set<Camera2CameraInfo> {
    return availableCameraIds.asSequence()
      // cameras whose characteristics can not be read are skipped
      .map {
        // A failing lookup becomes a log entry and null, which filterNotNull drops, so one
        // unreadable camera does not abort the listing.
        try {
          Pair(it, cameraManager.getCameraCharacteristics(it))
        } catch (e: Exception) {
          DLog.error("Camera2Factory", "Can not retrieve characteristics for: $it")
          null
        }
      }

      .filterNotNull()
      .map(Camera2CameraInfoMapper)
      .toSet()
  }

  override fun getCamera(
    cameraId: String,
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController
  ): Camera {
    // Each call returns a new Camera2CameraImpl that shares this factory's CameraManager.
    return Camera2CameraImpl(cameraId, cameraManager, eventDispatcher, lifecycleController)
  }

  override fun resolveCameraId(filter: (CameraInfo) -> Boolean): Set<Camera2CameraInfo> {

    // Each call lists and reads all cameras again before applying the predicate, keeping the order
    // from availableCameraIds.
    return getAvailableCameraInformation().asSequence()
      .filter {
        filter(it)
      }
      .toSet()
  }
}
