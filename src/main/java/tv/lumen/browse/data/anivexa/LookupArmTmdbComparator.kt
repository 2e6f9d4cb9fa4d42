package tv.lumen.browse.data.anivexa

// ARM TMDB rows sorted by anilist id, ascending.
internal class LookupArmTmdbComparator<T> : Comparator<T> {
    /**
     * A non-ArmTmdbRow element throws ClassCastException; equal anilist ids compare as 0.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as AnivexaClient.ArmTmdbRow).anilistId, (b as AnivexaClient.ArmTmdbRow).anilistId)
}
