/*
 * Gives every cast index the same lazy-list content type, the constant "cast".
 */
package tv.lumen.browse.ui.detail

import tv.lumen.browse.data.CastMember

class CastItemType(
    private val items: List<CastMember>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        val member = items.get(i)
        return "cast"
    }
}
