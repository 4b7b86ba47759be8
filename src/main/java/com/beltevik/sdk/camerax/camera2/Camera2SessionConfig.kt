/*
 * Camera2SessionConfig holds the settings for a Camera2 capture session: a request template, an
 * audio restriction, a tag, a Config of request key/value pairs, state and capture callbacks, and
 * a set of output configs. A Builder gathers these values, and build() copies them into a new
 * instance. from() seeds a Builder with one preview output, and merge() combines two configs
 * through a fresh Builder. buildCaptureRequest then turns the stored Config and a per-request
 * Config into a CaptureRequest.Builder whose targets come from the active outputs.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.view.Surface

import com.beltevik.sdk.camerax.camera.CameraCaptureCallback
import com.beltevik.sdk.camerax.camera.Config
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.SessionConfig
import com.beltevik.sdk.camerax.camera.SessionConfigBuilder
import com.beltevik.sdk.camerax.display.DirectDisplay

import proguard.KeepLib
import proguard.KeepPublic

@KeepPublic
class Camera2SessionConfig private constructor(override var config: Config) : SessionConfig {

    @KeepLib
    companion object {
        /**
         * Used by from() as the output size when the display supplies no usable preview
         * resolution.
         */
        internal val DEFAULT_RESOLUTION = ImageResolution.TARGET_1920x1080

        @KeepLib
        @JvmStatic
        fun from(
            surface: Surface? = null,
            display: DirectDisplay? = null,
            size: ImageResolution = DEFAULT_RESOLUTION
        ): Builder {
            // The single output can hold zero, one or two surfaces, since the caller's surface and
            // the display's preview surface are each optional.
            return Builder().also { outer ->
                outer.outputConfigs.add(
                    Camera2OutputConfig().also {
                        if (surface != null) { it.surfaces.add(surface) }
                        display?.previewSurface?.let { previewSurface -> it.surfaces.add(previewSurface) }
                        it.captureOutput = false
                        // The display's preview resolution wins whenever fromCaptureSize turns it
                        // into a non-null value; otherwise the size argument is used.
                        it.size = ImageResolution.fromCaptureSize(display?.previewResolution) ?: size
                    }
                )
            }
        }

        /**
         * Template, tag and audio restriction come only from first, and the audio restriction
         * falls back to NONE when first is not a Camera2SessionConfig. Callbacks and outputs are
         * unions with first's entries added before second's, and outputs that are not
         * Camera2OutputConfig are dropped.
         */
        fun merge(first: SessionConfig, second: SessionConfig): SessionConfig {
            return Builder().also { builder ->
                builder.template = first.template
                (first as? Camera2SessionConfig)?.let {
                    builder.audioRestriction = it.audioRestriction
                }
                builder.tag = first.tag
                // A new Camera2Config is filled from first, so applying second.config to it later
                // leaves first.config itself unchanged.
                builder.config = Camera2Config().also { it.apply(first.config) }
                builder.cameraCaptureCallbacks.addAll(first.cameraCaptureCallbacks)
                builder.cameraCaptureCallbacks.addAll(second.cameraCaptureCallbacks)
                builder.outputConfigs.addAll(first.outputConfigs.mapNotNull { it as? Camera2OutputConfig })
                builder.outputConfigs.addAll(second.outputConfigs.mapNotNull { it as? Camera2OutputConfig })
                builder.sessionStateCallbacks.addAll(first.sessionStateCallbacks)
                builder.sessionStateCallbacks.addAll(second.sessionStateCallbacks)
                // second.config is applied after first's, so it is the later of the two applies.
                builder.config.apply(second.config)
            }.build()
        }
    }

    override var template: Int = CameraDevice.TEMPLATE_PREVIEW
    var audioRestriction: AudioRestriction = AudioRestriction.AUDIO_RESTRICTION_NONE
    override val sessionStateCallbacks = mutableSetOf<CameraCaptureSession.StateCallback>()
    override val cameraCaptureCallbacks = mutableSetOf<CameraCaptureCallback>()
    override val outputConfigs = mutableSetOf<Camera2OutputConfig>()
    override var tag: String? = null

    @KeepLib
    class Builder : SessionConfigBuilder {

        override var config: Config = Camera2Config()
        override val sessionStateCallbacks = mutableSetOf<CameraCaptureSession.StateCallback>()
        override val cameraCaptureCallbacks = mutableSetOf<CameraCaptureCallback>()
        override var tag: String? = null
        override var template: Int = CameraDevice.TEMPLATE_PREVIEW
        var audioRestriction: AudioRestriction = AudioRestriction.AUDIO_RESTRICTION_NONE

        private var _outputConfigs = mutableSetOf<Camera2OutputConfig>()

        /**
         * Backed by a var so set() can swap in a whole new set while this property stays
         * read-only.
         */
        override val outputConfigs: MutableSet<Camera2OutputConfig> get() = _outputConfigs

        /**
         * The instance receives the builder's Config object itself, not a copy, but its callbacks
         * and outputs go into the instance's own sets.
         */
        fun build(): Camera2SessionConfig = Camera2SessionConfig(config).also {
            it.tag = tag
            it.template = template
            it.audioRestriction = audioRestriction
            it.sessionStateCallbacks.addAll(sessionStateCallbacks)
            it.cameraCaptureCallbacks.addAll(cameraCaptureCallbacks)
            it.outputConfigs.addAll(outputConfigs)
        }

        /**
         * Config, outputs, tag and template are replaced outright, but callbacks are added to
         * those already present. audioRestriction changes only when the source is a
         * Camera2SessionConfig.
         */
        fun set(config: SessionConfig) {
            this.config = config.config
            _outputConfigs = mutableSetOf<Camera2OutputConfig>().also { newSet ->
                newSet.addAll(config.outputConfigs.mapNotNull { it as? Camera2OutputConfig })
            }
            this.tag = config.tag
            this.template = config.template
            (config as? Camera2SessionConfig)?.let {
                this.audioRestriction = it.audioRestriction
            }
            this.sessionStateCallbacks.addAll(config.sessionStateCallbacks)
            this.cameraCaptureCallbacks.addAll(config.cameraCaptureCallbacks)
        }

        /**
         * The other builder is first turned into a snapshot with build(), then applied like any
         * SessionConfig.
         */
        fun set(builder: Builder) = set(builder.build())
    }
    /**
     * Passing the session's own config as the per-request config makes its entries get set twice,
     * with the same result.
     */
    @Throws(CameraAccessException::class)
    override fun buildCaptureRequest(device: CameraDevice?): CaptureRequest.Builder? = buildCaptureRequest(device, config)

    // Returns null when there is no device or no target surface to capture into.
    @Suppress("UNCHECKED_CAST")
    @Throws(CameraAccessException::class)
    override fun buildCaptureRequest(device: CameraDevice?, config: Config): CaptureRequest.Builder? {
        if (device == null) return null

        // A non-null template on the per-request config overrides the session template.
        val captureRequestBuilder: CaptureRequest.Builder = device.createCaptureRequest(config.template ?: template)

        this.config.get().forEach {
            captureRequestBuilder.set(it.key as CaptureRequest.Key<Any>, it.value)
        }

        // Per-request entries are set after the session's entries, so for a shared key the
        // per-request value is the one left in the builder.
        config.get().forEach {
            captureRequestBuilder.set(it.key as CaptureRequest.Key<Any>, it.value)
        }

        // Inactive outputs contribute no surfaces; for example, when every output is inactive and
        // config.surfaces is null, the method returns null.
        val filteredOutputs = outputConfigs.filter { it.active }
        val baseTargets = filteredOutputs.flatMap { it.surfaces }

        if (baseTargets.isEmpty() && config.surfaces.isNullOrEmpty()) {
            return null
        }
        config.surfaces?.forEach {
            captureRequestBuilder.addTarget(it)
        }
        // With configSurfaceOnly set, only the per-request surfaces become targets, and the
        // session outputs are skipped.
        if (!config.configSurfaceOnly) {
            baseTargets.forEach {
                captureRequestBuilder.addTarget(it)
            }
        }
        // The per-request tag takes priority, with the session tag as the fallback.
        captureRequestBuilder.setTag(config.tag ?: tag)
        return captureRequestBuilder
    }
}
