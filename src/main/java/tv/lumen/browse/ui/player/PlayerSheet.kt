package tv.lumen.browse.ui.player

/** Which sheet the player panel is showing. */
private enum class PlayerSheet { None, Settings, Captions, Episodes, Audio }
