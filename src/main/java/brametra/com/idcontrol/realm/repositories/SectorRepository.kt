package brametra.com.idcontrol.realm.repositories

import brametra.com.idcontrol.common.BaseRepository
import brametra.com.idcontrol.realm.entities.Sector

/**
 * Repository for perform Sector CRUD operations
 */
class SectorRepository: BaseRepository<Sector>(Sector::class) {
}
