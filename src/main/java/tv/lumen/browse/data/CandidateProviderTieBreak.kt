/*
 * Chains a provider-rank tie break after another candidate comparator, used only when that
 * comparator reports the two candidates as equal.
 */
package tv.lumen.browse.data

internal class CandidateProviderTieBreak(
                private val previous: Comparator<CatalogRepository.EvaluatedPlaybackCandidate>
            ) : Comparator<CatalogRepository.EvaluatedPlaybackCandidate> {
                override fun compare(
                    a: CatalogRepository.EvaluatedPlaybackCandidate,
                    b: CatalogRepository.EvaluatedPlaybackCandidate
                ): Int {
                    val compare = previous.compare(a, b)
                    if (compare != 0) return compare
                    // A lower providerPreferenceRank value sorts first; for example, ranks 0 and 2
                    // compare as negative, placing a ahead of b.
                    val l = providerPreferenceRank(a.provider); val r = providerPreferenceRank(b.provider)
                    return compareValues(l, r)
                }
            }
