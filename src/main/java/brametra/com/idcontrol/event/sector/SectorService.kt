package brametra.com.idcontrol.event.sector

import brametra.com.idcontrol.common.BaseRetrofit
import brametra.com.idcontrol.common.addThreads
import brametra.com.idcontrol.common.getError
import brametra.com.idcontrol.event.parser.SectorParser
import brametra.com.idcontrol.realm.entities.Event
import brametra.com.idcontrol.realm.entities.Sector
import brametra.com.idcontrol.realm.repositories.SectorRepository

class SectorService : BaseRetrofit<SectorInterface>(SectorInterface::class.java) {
    val repository: SectorRepository by lazy { SectorRepository() }

    /**
     * A null event gives an empty list; event_id 0 skips the network and returns the event's own
     * sectors. On request failure the callback gets an empty list and the error text.
     */
    fun loadSector(event: Event?, callback: (List<Sector>, String?)->Unit) {
        if (event == null) {
            callback(listOf(), null)
        } else if (event.event_id == 0) {
            callback(event.sectors ?: listOf(), null)
        } else {
            service.sectorsByEventId(event.event_id)
                .addThreads()
                .subscribe({
                    callback(saveSectors(event, it), null)
                },{
                    callback(listOf(), it.getError())
                })
        }
    }

    /**
     * One parser bound to the event handles every map, keeping the input order.
     */
    fun saveSectors(event: Event, items: List<Map<String, Any?>>): List<Sector> {
        val parser = SectorParser()
        parser.event = event
        return items.map { parser.parse(it) }
    }

    /**
     * sector_id 0 deletes locally only; otherwise the local delete and callback run only after the
     * server delete succeeds; on failure the callback gets the error text.
     */
    fun delete(sector: Sector, callback: (String?) -> Unit) {
        if (sector.sector_id == 0) {
            repository.delete(sector)
            callback(null)
        } else {
            service.delete(sector.sector_id)
                .addThreads()
                .subscribe({
                    repository.delete(sector)
                    callback(null)
                }, {
                    callback(it.getError())
                })
        }
    }
}
