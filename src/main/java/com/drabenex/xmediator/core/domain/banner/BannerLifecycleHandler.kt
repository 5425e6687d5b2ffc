package com.drabenex.xmediator.core.domain.banner

/**
 * Keeps one load at a time, holds the network banner on show and releases the one it replaces.
 * After destroy() no load starts.
 */
internal class BannerLifecycleHandler {
    private var loading = false
    private var destroyed = false
    private var adapter: BannerAdapter? = null

    /**
     * Returns false when a load is running or the banner is destroyed; otherwise marks a load as
     * started.
     */
    fun startLoad(): Boolean = (!loading && !destroyed).also { if (it) loading = true }

    fun finishLoad() {
        loading = false
    }

    fun replaceAdapter(newAdapter: BannerAdapter) {
        adapter?.let { release(it) }
        adapter = newAdapter
    }

    fun destroy() {
        destroyed = true
        adapter?.let { release(it) }
        adapter = null
    }

    private fun release(adapter: BannerAdapter) {
        adapter.setLoadListener(null)
        adapter.showListener = null
        adapter.destroy()
    }
}
