package com.drabenex.xmediator.core.utils

import okhttp3.OkHttpClient

internal object HeaderInterceptorSupplier {

    const val APP_KEY_HEADER = "app-key"

    /**
     * Returns a copy of client that adds the app key header to every request.
     * The given client is left unchanged.
     */
    fun addHeaderInterceptor(client: OkHttpClient, appKey: String): OkHttpClient =
        client.newBuilder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header(APP_KEY_HEADER, appKey)
                        .build()
                )
            }
            .build()
}
