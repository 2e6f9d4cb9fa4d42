/*
 * Holds one cast member's identity, with empty role and photo defaults.
 */
package tv.lumen.browse.data

data class CastMember(
    val id: String,
    val name: String,
    val role: String = "",
    val photoUrl: String = "",
    val tone: Long = 0xFF2A2A2A,
)
