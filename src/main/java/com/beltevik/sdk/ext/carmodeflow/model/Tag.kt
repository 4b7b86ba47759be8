package com.beltevik.sdk.ext.carmodeflow.model

import com.beltevik.sdk.ext.sessionshare.session.resolveSessionFile
import proguard.KeepLib
import com.beltevik.sdk.ext.sessionshare.session.Session as SdkSession
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag as SdkTag

/**
 * This is a representation of a tag.
 */
@KeepLib
class Tag(session: SdkSession, tag: SdkTag) {

    /** Tag name. */
    var title = tag.name ?: ""

    /** Tag description. */
    var description = tag.description

    /** Tag type if any specified. */
    var type = tag.type

    /** Tag category if any specified. */
    var category = tag.category

    /** Local path for the main content. */
    var contentFile = session.resolveSessionFile(tag.file)?.absolutePath

    /** Local path for the media. */
    var contentMediaFile = session.resolveSessionFile(tag.mediaFile)?.absolutePath

    /** If one exists an url to the main content. */
    var contentURL = tag.url

    /** If one exists an url to the media content. */
    var contentMediaURL = tag.mediaUrl

}
