package com.drabenex.xmediator.mediation.facebook.utils

import android.content.Context
import com.facebook.ads.BidderTokenProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the last bidder token fetched, so a server bid does not wait on the SDK's blocking call.
 */
class BidderTokenProviderCache {
    @Volatile
    private var applicationContext: Context? = null

    @Volatile
    private var bidderToken: String? = null

    fun initialize(context: Context) {
        applicationContext = context.applicationContext ?: context
    }

    /**
     * Blocks while the SDK builds the token; null before initialize.
     */
    fun fetchBidderToken(): String? =
        applicationContext?.let { BidderTokenProvider.getBidderToken(it) }
            ?.also { bidderToken = it }

    /**
     * The cached token, else one fetched now off the caller's thread.
     */
    suspend fun getBidderToken(): String? =
        bidderToken ?: withContext(Dispatchers.IO) { fetchBidderToken() }
}
