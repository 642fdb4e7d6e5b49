package brametra.com.idcontrol.realm.repositories

import brametra.com.idcontrol.common.BaseRepository
import brametra.com.idcontrol.realm.entities.Subsector

/**
 * Repository for perform Subsector CRUD operations
 */
class SubsectorRepository: BaseRepository<Subsector>(Subsector::class) {
}
