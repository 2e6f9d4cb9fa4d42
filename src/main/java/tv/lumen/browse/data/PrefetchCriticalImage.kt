package tv.lumen.browse.data

/** Executes the image request and wraps the outcome in a [Result]; never throws. */
internal suspend fun prefetchCriticalImage(loader: coil3.ImageLoader, request: coil3.request.ImageRequest): Result<coil3.request.ImageResult> =
    runCatching { loader.execute(request) }
