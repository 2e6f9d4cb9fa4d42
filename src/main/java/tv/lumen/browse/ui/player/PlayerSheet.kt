package tv.lumen.browse.ui.player

/** Which sheet the player panel is showing. */
internal enum class PlayerSheet { None, Settings, Captions, Episodes, Audio }
