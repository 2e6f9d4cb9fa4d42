/*
 * Lists the avatar drawables a profile can pick from, as an ordered list of resource IDs.
 */
package tv.lumen.browse.ui.profile

import tv.lumen.browse.R

/**
 * A single shared instance, so the list is built once.
 */
object UserAvatars {
    /**
     * Holds 41 entries at positions 0 to 40; code that keeps a position rather than the resource
     * ID would show a different picture if entries are reordered or removed, while appending
     * leaves existing positions unchanged.
     */
    val list = listOf(
        R.drawable.avatar_miles, R.drawable.avatar_gwen, R.drawable.avatar_miguel, R.drawable.avatar_jessica,
        R.drawable.avatar_woody, R.drawable.avatar_bopeep, R.drawable.avatar_forky, R.drawable.avatar_joy,
        R.drawable.avatar_sadness, R.drawable.avatar_anger, R.drawable.avatar_anxiety, R.drawable.avatar_envy,
        R.drawable.avatar_po, R.drawable.avatar_zhen, R.drawable.avatar_shifu, R.drawable.avatar_chameleon,
        R.drawable.avatar_puss, R.drawable.avatar_perrito, R.drawable.avatar_wolf, R.drawable.avatar_judy,
        R.drawable.avatar_nick, R.drawable.avatar_minion, R.drawable.avatar_gru, R.drawable.avatar_dave,
        R.drawable.avatar_toothless, R.drawable.avatar_hiccup, R.drawable.avatar_mrincredible, R.drawable.avatar_jackjack,
        R.drawable.avatar_elastigirl, R.drawable.avatar_dug, R.drawable.avatar_mario, R.drawable.avatar_peach,
        R.drawable.avatar_luigi, R.drawable.avatar_bowser, R.drawable.avatar_dk, R.drawable.avatar_fink,
        R.drawable.avatar_shrek, R.drawable.avatar_donkey, R.drawable.avatar_stitch, R.drawable.avatar_baymax,
        R.drawable.avatar_hiro,
    )
}
