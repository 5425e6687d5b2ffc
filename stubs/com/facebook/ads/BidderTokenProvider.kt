// Stand-in for the Facebook Audience Network SDK's BidderTokenProvider: the token a server bid
// request carries. Like the SDK's, the call blocks, so it is made off the main thread.
package com.facebook.ads

import android.content.Context
import java.util.UUID

object BidderTokenProvider {
    @JvmStatic
    fun getBidderToken(context: Context): String = "stub-bidder-token-${UUID.randomUUID()}"
}
