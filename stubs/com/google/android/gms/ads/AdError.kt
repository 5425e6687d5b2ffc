// Stand-in for the Google Mobile Ads SDK's AdError, LoadAdError and ResponseInfo.
package com.google.android.gms.ads

open class AdError(
    val code: Int,
    val message: String,
    val domain: String,
    val cause: AdError? = null,
)

class LoadAdError(
    code: Int,
    message: String,
    domain: String,
    val responseInfo: ResponseInfo?,
) : AdError(code, message, domain)

class ResponseInfo(private val responseId: String?) {
    override fun toString(): String = "{\n  \"Response ID\": \"$responseId\"\n}"
}
