package com.beltevik.sdk.ext.carmodeflow.model

import java.io.Serializable

/**
 * Base class for tag configurations.
 *
 * @property id The unique identifier of the tag config. It should be a string that is easily readable to developers contains how the tag needs to
 * be used, e.g: `tag-issue`, `car-damage`, etc. **(****required****)**
 * @property title The name of the tag config that will be getting displayed to the user: `front`, `back, `Unmarked`, etc. **(****required****)**
 * @property description The description of this tag config that will show up in the contextual help dialog for the user: `Front angle of the car`,
 * `Back angle of the car`,`Unmarked angles`, etc.
 * @property category Tags are grouped in categories for calculating the progress, e.g: `turntable` - angles for turn.
 * @property required If tag config is required or not. Defaults to `true`.
 * @property guide Optional URL in case if you want to show this configuration item with a visual guide of how it should be captured.
 * @property metaData Additional data that you would like to attach to the tags created from this tag configuration.
 * @property exteriorFlow If tag config flow granted in exterior mode, it will use for create job.
 */
open class BaseTagConfig protected constructor(
    id: String,
    title: String,
    description: String,
    val category: String,
    val required: Boolean = true,
    guide: String? = null,
    val metaData: Map<String, String> = emptyMap(),
    val exteriorFlow: Boolean = false,
) : Serializable {

    /**
     * The unique identifier of the tag config. It should be a string that is easily readable to developers contains how the tag needs to be used,
     * e.g: `tag-issue`, `car-damage`, etc.
     */
    val id: String = id.trim()

    /**
     * The name of the tag config that will be getting displayed to the user: `front`, `back, `Unmarked`, etc.
     */
    val title: String = title.trim()

    /**
     * The description of this tag config that will show up in the contextual help dialog for the user: `Front angle of the car`,
     * `Back angle of the car`,`Unmarked angles`, etc.
     */
    val description: String = description.trim()

    /**
     * Optional URL in case if you want to show this configuration item with a visual guide of how it should be captured.
     */
    val guide: String? = guide?.trim()

    /**
     * Inside this block `id` and `title` are the constructor parameters, not the trimmed
     * properties, so surrounding whitespace counts toward the length limits.
     */
    init {
        // Validation is done on the constructor arguments as passed in
        val idLength = id.length
        // Accepts 4 to 128 characters inclusive. A 3-character id throws IllegalArgumentException.
        require(ID_MIN_LENGTH <= idLength && ID_MAX_LENGTH >= idLength) {
            "The `id` must be between $ID_MIN_LENGTH and $ID_MAX_LENGTH characters long."
        }
        // Title has a minimum of 3 characters and no upper limit.
        require(title.length >= TITLE_MIN_LENGTH) {
            "The `title` must be at least $TITLE_MIN_LENGTH characters long."
        }
    }

    @Suppress("ComplexMethod")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means a subclass instance never equals a base instance with
        // the same fields, which keeps equals symmetric.
        if (javaClass != other?.javaClass) return false

        other as BaseTagConfig

        // The trimmed values are compared, so " front" and "front" match. metaData is not part of
        // equality.
        if (id != other.id) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (category != other.category) return false
        if (required != other.required) return false
        if (guide != other.guide) return false
        if (exteriorFlow != other.exteriorFlow) return false

        return true
    }

    /**
     * Only fields that equals also compares are hashed, so equal configs always share a hash code.
     * guide and exteriorFlow are left out of the hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + category.hashCode()
        result = 31 * result + required.hashCode()
        return result
    }

    private companion object {
        private const val ID_MIN_LENGTH = 4
        private const val ID_MAX_LENGTH = 128
        private const val TITLE_MIN_LENGTH = 3
    }
}
