package tv.lumen.browse.ui.browse.leanback
