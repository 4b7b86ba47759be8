/*
 * Builds car-inspection uploads on top of SessionShare. The Builder gathers dealer, lot, playlist,
 * VIN and an interior (theta) file, and copyFromSession fills unset text fields from the session.
 * toWorkData serializes everything into WorkManager Data under fixed keys. createShare then
 * supplies a default upload quality and constructs the share from the builder's key, session and
 * listeners, while the share itself only turns a null listener list into an empty one.
 */
package com.beltevik.sdk.ext.carmodeflow.share

import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread
import androidx.work.Data
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.internal.coroutines.FileUtils
import com.beltevik.sdk.ext.carmodeflow.damagetags.dealerId
import com.beltevik.sdk.ext.carmodeflow.damagetags.dealerName
import com.beltevik.sdk.ext.carmodeflow.damagetags.lotId
import com.beltevik.sdk.ext.carmodeflow.damagetags.playlist
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.share.SessionShare
import com.beltevik.sdk.processor.FyuseQuality
import com.beltevik.sdk.share.exception.FyuseShareException
import proguard.KeepPublic
import java.io.File

@KeepPublic
class CarSessionShare private constructor(uploadKey: File, session: Session, uploadListeners: List<SessionShare.UploadListener>?) : SessionShare(uploadKey, session, uploadListeners ?: emptyList()) {
    @KeepPublic
    class Builder : SessionShare.Builder<Builder, CarSessionShare> {
        /**
         * All optional; null or empty text fields are later filled from the session.
         */
        private var dealerName: String? = null
        private var dealerId: String? = null
        private var lotId: String? = null
        private var playList: String? = null
        /**
         * Holds only a file that existed and was non-empty when it was set.
         */
        private var thetaFile: File? = null
        private var inspectProcessing: Boolean = false

        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
        @Throws(FyuseShareException::class)
        constructor(session: Session) : super(session)

        @WorkerThread
        @Throws(FyuseShareException::class)
        constructor(path: File) : super(path)

        // Values not set explicitly are taken from the session
        override fun copyFromSession(session: Session) {
            super.copyFromSession(session)
            // The interior file is taken from the session without looking at the earlier value,
            // unlike the text fields below.
            thetaFile = session.getInteriorFile()
            // An explicit value set before this call is kept; an empty string counts as unset.
            dealerName = if (dealerName.isNullOrEmpty()) session.dealerName else dealerName
            dealerId = if (dealerId.isNullOrEmpty()) session.dealerId else dealerId
            lotId = if (lotId.isNullOrEmpty()) session.lotId else lotId
            playList = if (playList.isNullOrEmpty()) session.playlist else playList
        }

        override fun toWorkData(): Data {
            return toDataBuilder()
                .putString("car_dealer_name", dealerName)
                .putString("car_dealer_id", dealerId)
                .putString("car_username", userName)
                .putString("car_lot_id", lotId)
                .putString("car_play_list", playList)
                .putString("theta_file", thetaFile?.takeIf { it.exists() }?.absolutePath)
                .putString(
                    "theta_checksum",
                    thetaFile?.takeIf { it.exists() }?.let { FileUtils.md5OfFile(it) }
                )
                .putBoolean("inspect_processing", inspectProcessing)
                .build()
        }

        override fun createShare(): CarSessionShare {
            // With no quality chosen, uploads default to full HD.
            if (uploadQuality == null) {
                uploadQuality = FyuseQuality.QUALITY_FULL_HD
            }
            // session!! throws if the builder has no session at this point.
            return CarSessionShare(uploadKey, session!!, uploadListeners)
        }

        override fun self(): Builder = this

        /**
         * Set dealer id
         * @param dealerId dealer id
         */
        fun withDealerId(dealerId: String): Builder {
            DLog.debug(LOG_TAG, "withDealerId: $dealerId")
            this.dealerId = dealerId
            return this
        }

        /**
         * Set dealer name
         * @param dealerName dealer name
         */
        fun withDealerName(dealerName: String): Builder {
            DLog.debug(LOG_TAG, "withDealerName: $dealerName")
            this.dealerName = dealerName
            return this
        }

        fun withInspectProcessing(inspectProcessing: Boolean): Builder {
            this.inspectProcessing = inspectProcessing
            return this
        }

        /**
         * Set lot id
         * @param lotId lot id
         */
        fun withLotId(lotId: String): Builder {
            DLog.debug(LOG_TAG, "withLotId: $lotId")
            this.lotId = lotId
            return this
        }

        fun withThetaFile(thetaFile: File?): Builder {
            DLog.debug(LOG_TAG, "withThetaFile: ${thetaFile?.absolutePath}")
            // A null, missing or zero-length file clears any earlier theta file instead of keeping
            // it.
            this.thetaFile = thetaFile?.takeIf { it.exists() && it.length() > 0 }
            return this
        }

        fun withThetaFile(thetaFile: String?): Builder {
            DLog.debug(LOG_TAG, "withThetaFile: $thetaFile")
            // Null or blank paths become null before the existence check.
            val theta = thetaFile?.takeIf { it.isNotBlank() }?.let { File(it) }
            this.thetaFile = theta?.takeIf { it.exists() && it.length() > 0 }
            return this
        }

        /**
         * Set vin, overrides [Builder.setCid]
         * @param vin vin number
         */
        fun withVin(vin: String): Builder {
            DLog.debug(LOG_TAG, "withVin: $vin")
            // The VIN is stored in cid, so whichever of this and the cid setter runs last wins.
            cid = vin
            return this
        }
    }
}
