/*
 * Response holder carrying only a sector id, with value equality.
 */
package brametra.com.idcontrol.event.sector

data class SectorResponse (
        val id: Int
) {
}
