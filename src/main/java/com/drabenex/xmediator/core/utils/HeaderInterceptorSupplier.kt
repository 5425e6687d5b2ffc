package com.drabenex.xmediator.core.utils

import okhttp3.OkHttpClient

internal object HeaderInterceptorSupplier {

    const val APP_KEY_HEADER = "app-key"

    /**
     * Returns a client derived from clientBuilder that adds the app key header to every request.
     * The given client is left unchanged.
     */
    fun addHeaderInterceptor(clientBuilder: OkHttpClient, appKey: String): OkHttpClient =
        clientBuilder.newBuilder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header(APP_KEY_HEADER, appKey)
                        .build()
                )
            }
            .build()
}
