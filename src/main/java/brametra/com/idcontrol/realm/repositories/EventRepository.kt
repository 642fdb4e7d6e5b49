/*
 * Gives an Event whose id is still 0 a temporary negative id.
 */
package brametra.com.idcontrol.realm.repositories

import brametra.com.idcontrol.common.BaseRepository
import brametra.com.idcontrol.realm.entities.Event

/**
 * Repository for perform Event CRUD operations
 */
class EventRepository: BaseRepository<Event>(Event::class) {
    fun generateTmpId(item: Event){
        var tmp = -1
        if(item.id == 0){
            // Tries -1, -2 and so on until where("id", tmp) returns nothing, so if -1 and -2 are
            // taken the id is -3.
            while(where("id",tmp).get().size != 0){
                tmp--
            }
            item.id = tmp
        }
    }
}
