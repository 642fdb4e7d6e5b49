package brametra.com.idcontrol.realm.repositories

import brametra.com.idcontrol.common.BaseRepository
import brametra.com.idcontrol.realm.entities.BlockcodeContact

/**
 * Repository for perform BlockcodeContact CRUD operations
 */
class BlockcodeContactRepository: BaseRepository<BlockcodeContact>(BlockcodeContact::class) {
}
