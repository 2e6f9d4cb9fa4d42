/*
 * Gathers drawable resource ids for navigation, player controls, board entries and the Telegram
 * link into one object, so UI code refers to a named field instead of an R.drawable constant. Each
 * field holds only an Int id, and the image is loaded wherever that id is used.
 */
package tv.lumen.browse.ui.icons

import tv.lumen.browse.R

/**
 * Every field is a val set once, when the object is first accessed.
 */
object LumenDrawables {
    val search: Int = R.drawable.ic_nav_search
    val home: Int = R.drawable.ic_nav_home
    val movies: Int = R.drawable.ic_nav_movies
    val tvSeries: Int = R.drawable.ic_nav_tv_series
    val genres: Int = R.drawable.ic_nav_genres
    val myList: Int = R.drawable.ic_nav_my_list
    val addMyList: Int = R.drawable.ic_add_my_list
    val playerCheck: Int = R.drawable.ic_player_check
    val myBoard: Int = R.drawable.ic_nav_my_board
    val subtitles: Int = R.drawable.ic_player_subtitle
    val episodes: Int = R.drawable.ic_player_episodes
    val play: Int = R.drawable.ic_player_play
    val replay: Int = R.drawable.ic_replay
    val removeContinue: Int = R.drawable.ic_remove_continue
    val pause: Int = R.drawable.ic_player_pause
    val settings: Int = R.drawable.ic_player_setting
    val audioTrack: Int = R.drawable.ic_player_audiotrack
    val skipNext: Int = R.drawable.ic_player_skip_next
    val boardContinue: Int = R.drawable.ic_board_continue
    val boardHistory: Int = R.drawable.ic_board_history
    val boardSearchHistory: Int = R.drawable.ic_board_search_history
    val boardProfile: Int = R.drawable.ic_board_profile
    val boardAniLab: Int = R.drawable.ic_board_anilab
    val aniLabPreview: Int = R.drawable.anilab_preview_home
    val aniLabBanner: Int = R.drawable.anilab_banner
    val telegram: Int = R.drawable.ic_telegram
    val telegramQr: Int = R.drawable.lumen_telegram_qr
}
