package tv.lumen.browse.data

/**
 * History feed cần mới → cũ. Trả về mọi WatchEntry sort theo updatedAt desc.
 */
fun UserLibrary.history(): List<WatchEntry> =
    UserLibrary.state.value.watch.values.sortedByDescending { it.updatedAt }
