/*
 * Writes map through the DAO as the session's metadata, then swaps the returned metadata into the
 * session's data, all inside runWithReference.
 */
package com.beltevik.sdk.ext.sessionshare.session

internal class RefreshSessionLambda(private val session: Session, private val map: Map<String, String>) {
    suspend fun invoke() {
        session.runWithReference {
            val sessionData = session.getSessionWithData()
            val metaData = session.daoOf().updateSessionMetaData(session.getSessionWithData().sessionInfo, map)
            session.setSessionData(sessionData.copy(metaData = metaData))
        }
    }
}
