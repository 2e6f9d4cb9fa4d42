package tv.lumen.browse.ui.browse

// Debounce delay for enrichment, in milliseconds.
private const val EnrichDebounceMs = 80L
