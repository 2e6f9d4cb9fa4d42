package tv.lumen.browse.ui.theme

import androidx.compose.ui.unit.dp

/** App geometry. */
object LumenDimens {
    // Rail
    val railWidth = 72.dp
    val drawerWidth = 188.dp
    val contentStart = 12.dp
    val rowTitleStart = 1.dp

    // Posters
    val posterWidth = 96.dp
    val posterHeight = 148.dp
    /**
     * Equal to posterHeight, so a slot fits exactly one poster height.
     */
    val posterSlotHeight = 148.dp
    val posterGap = 4.dp
    val rowTitleToCards = 8.dp
    val rowBlock = 196.dp
    val posterRadius = 2.dp

    // Image decode target sizes, in pixels.
    const val PosterDecodeW = 200
    const val PosterDecodeH = 288
    /**
     * 1280 by 720 is a 16:9 frame.
     */
    const val BackdropDecodeW = 1280
    const val BackdropDecodeH = 720
    const val CircleDecode = 116

    // Shelves
    val shelfPosterInset = 6.dp
    val shelfBottomMargin = 8.dp
    // Gap between the hero and the first shelf title.
    val heroToShelfGap = 12.dp

    // Cast / episode circles
    val circleThumb = 48.dp
    val circleGap = 6.dp

    // Shelf focus frame inset.
    val shelfFocusInset = 14.dp

    val heroPreviewHeight = 450.dp

    val heroContentMaxWidth = 400.dp
    val heroTitleToMeta = 16.dp
    val heroMetaToSynopsis = 16.dp
    val heroSynopsisToCircles = 40.dp
    // Absolute anchors of the hero content stack.
    val heroContentTop = 96.dp
    val heroTitleHeight = 30.dp
    val heroMetaRowHeight = 24.dp
    val heroCirclesRowHeight = 60.dp
    val heroCirclesTop = 264.dp
    val heroMetaMaxWidth = 350.dp
    val heroSynopsisHeight = 54.dp

    // Search field and on-screen keyboard.
    val searchFieldWidth = 250.dp
    /**
     * Same 250 dp as searchFieldWidth.
     */
    val keyboardWidth = 250.dp
    val keyboardKeyHeight = 34.dp
    val keyboardSpecialWidth = 38.dp
    val keyboardPanelPad = 6.dp
    val keyboardGap = 2.dp
    val keyboardKeyGap = 2.dp
    val zeroRadius = 0.dp

    // Navigation drawer rows.
    val navItemHeight = 36.dp
    val navItemGap = 6.dp

    // Detail
    val castAvatar = 36.dp
    val castChipHeight = 52.dp
    // Episode cards.
    val episodeRowHeight = 148.dp
    val episodeThumbWidth = 200.dp
    /**
     * 200 by 113 keeps the thumbnails near 16:9 (200 × 9 / 16 = 112.5).
     */
    val episodeThumbHeight = 113.dp
    // Fixed season-rail column width.
    val seasonRailWidth = 292.dp
    // Centered header block max width.
    val detailMetaMaxWidth = 620.dp
    val detailActionHeight = 46.dp
    val detailSideGutter = 44.dp
}
