package tv.lumen.browse.data.anivexa

// Sorts streams by priority, highest first; a default stream gets a bonus of 100.
internal class StreamPriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // b's score comes first, so higher sorts first; default priority 5 scores 105, beating 50.
        val bp = (b as AnivexaClient.AnivexaStream).priority + if (b.isDefault) 100 else 0
        val ap = (a as AnivexaClient.AnivexaStream).priority + if (a.isDefault) 100 else 0
        return compareValues(bp, ap)
    }
}
