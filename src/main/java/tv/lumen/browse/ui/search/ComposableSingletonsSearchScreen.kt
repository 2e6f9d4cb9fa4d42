/*
 * Declares three small composables for the search screen: a space-key icon, a backspace icon and a
 * semibold title in the app's font. The icons take their tint from the current content colour, so
 * they follow whatever colour the surrounding key provides.
 */
package tv.lumen.browse.ui.search

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import tv.lumen.browse.R
import tv.lumen.browse.ui.theme.outfitFamily

@Composable
internal fun SearchScreenSpaceIcon() {
  // Sized as a 28 by 8 dp bar; adding 0.dp leaves each dimension unchanged.
  Icon(
    painterResource(R.drawable.ic_space_keyboard),
    contentDescription = "Space",
    modifier = Modifier.size(width = 28.dp + 0.dp, height = 8.dp + 0.dp),
    tint = androidx.tv.material3.LocalContentColor.current,
  )
}

@Composable
internal fun SearchScreenDeleteIcon() {
  Icon(
    painterResource(R.drawable.ic_kb_backspace),
    contentDescription = "Delete",
    modifier = Modifier.size(width = 22.dp + 0.dp, height = 11.dp + 0.dp),
    tint = androidx.tv.material3.LocalContentColor.current,
  )
}

@Composable
internal fun SearchScreenTitle() {
  Text(
    text = "Search",
    fontFamily = outfitFamily,
    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
    fontSize = 16.sp,
  )
}
