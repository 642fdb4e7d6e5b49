package brametra.com.idcontrol.realm.repositories

import brametra.com.idcontrol.common.BaseRepository
import brametra.com.idcontrol.realm.entities.Blockcode

/**
 * Repository to perform Blockcode CRUD operations
 */
class BlockcodeRepository: BaseRepository<Blockcode>(Blockcode::class) {
}
