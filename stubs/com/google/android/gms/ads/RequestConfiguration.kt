// Stand-in for the Google Mobile Ads SDK's RequestConfiguration (the test device ids).
package com.google.android.gms.ads

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {

    fun toBuilder(): Builder = Builder().setTestDeviceIds(testDeviceIds)

    class Builder {
        private var testDeviceIds: List<String> = emptyList()

        fun setTestDeviceIds(testDeviceIds: List<String>): Builder = apply {
            this.testDeviceIds = testDeviceIds.toList()
        }

        fun build(): RequestConfiguration = RequestConfiguration(testDeviceIds)
    }
}
