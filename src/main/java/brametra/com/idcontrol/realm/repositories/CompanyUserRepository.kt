package brametra.com.idcontrol.realm.repositories

import brametra.com.idcontrol.common.BaseRepository
import brametra.com.idcontrol.realm.entities.CompanyUser

/**
 * Repository for perform CompanyUser CRUD operations
 */
class CompanyUserRepository: BaseRepository<CompanyUser>(CompanyUser::class) {
}
