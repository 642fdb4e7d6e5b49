package brametra.com.idcontrol.realm.repositories

import brametra.com.idcontrol.common.BaseRepository
import brametra.com.idcontrol.realm.entities.EventUser

/**
 * Repository for perform EventUser CRUD operations
 */
class EventUserRepository: BaseRepository<EventUser>(EventUser::class) {
}
