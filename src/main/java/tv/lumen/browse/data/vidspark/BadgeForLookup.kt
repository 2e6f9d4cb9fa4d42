package tv.lumen.browse.data.vidspark

/** Resolves the display badge for a title, querying the single-title endpoint when the index has no quality. */
internal suspend fun VidsparkIndex.badgeForLookup(id: Int, isTv: Boolean): String =
    when {
        // Non-positive ids get an empty badge without touching the index or the network.
        id <= 0 -> ""
        else -> {
            val indexRaw = VidsparkIndex.qualityFor(id)
            if (indexRaw.isNotBlank()) {
                VidsparkIndex.lumenBadgeFromRaw(indexRaw)
            } else {
                val fresh = VidsparkIndex.fetchSingleQuality(id, isTv)
                // A failed fetch yields no badge and caches nothing.
                if (fresh == null) ""
                else {
                    val k = VidsparkIndex.singleKey(id, isTv)
                    val old = VidsparkIndex.singles.put(k, fresh)
                    // A change is checked only when put replaced an earlier cached value.
                    if (old != null) VidsparkIndex.checkAndRecordQualityChange(id, isTv, old, fresh)
                    VidsparkIndex.lumenBadgeFromRaw(fresh)
                }
            }
        }
    }
