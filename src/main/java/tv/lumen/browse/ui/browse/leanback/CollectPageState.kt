package tv.lumen.browse.ui.browse.leanback

/**
 * Collect a full catalogue snapshot from the view-model and update chips/hero/shelves.
 * While the first page is still loading and empty, the skeleton is shown instead.
 */
suspend fun BrowseTabFragment.collectPageState() {
    viewModel.pageState.collect { pageState ->
        val showSkeleton = pageState.loading && pageState.page.rows.isEmpty() && pageState.page.spotlight.isEmpty()
        // The skeleton shows only while loading with no rows and no spotlight, so any page content
        // is applied even mid-load.
        if (showSkeleton) {
            showBrowseSkeleton()
        } else {
            applyPage(pageState.page)
        }
    }
}
