/*
 * Clears locally stored data when the user logs out: logout drops seven repositories in a fixed
 * sequence and then calls the LoginService logout. Every collaborator is created lazily, so none
 * is built until logout first touches it.
 */
package brametra.com.idcontrol.main

import brametra.com.idcontrol.login.service.LoginService
import brametra.com.idcontrol.realm.repositories.BlockcodeRepository
import brametra.com.idcontrol.realm.repositories.CodeRepository
import brametra.com.idcontrol.realm.repositories.CompanyRepository
import brametra.com.idcontrol.realm.repositories.CompanyUserRepository
import brametra.com.idcontrol.realm.repositories.EventRepository
import brametra.com.idcontrol.realm.repositories.SectorRepository
import brametra.com.idcontrol.realm.repositories.SubsectorRepository

class MainPresenter {
    private val service by lazy { LoginService() }
    private val companyRepository by lazy { CompanyRepository() }
    private val companyUserRepository by lazy { CompanyUserRepository() }
    private val eventRepository by lazy { EventRepository() }
    private val sectorRepository by lazy { SectorRepository() }
    private val subsectorRepository by lazy { SubsectorRepository() }
    private val blockcodeRepository by lazy { BlockcodeRepository() }
    private val codeRepository by lazy { CodeRepository() }

    /**
     * Local data is dropped before service.logout runs, codes first and companies last, so if any
     * drop throws, the service's logout is never reached.
     */
    fun logout() {
        codeRepository.drop()
        blockcodeRepository.drop()
        subsectorRepository.drop()
        sectorRepository.drop()
        eventRepository.drop()
        companyUserRepository.drop()
        companyRepository.drop()
        this.service.logout()
    }
}
