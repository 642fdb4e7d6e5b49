/*
 * Declares Realm accessors for a link record that joins one User to one Company, each reached
 * through a getter and setter pair.
 */
package io.realm;

import brametra.com.idcontrol.realm.entities.Company;
import brametra.com.idcontrol.realm.entities.User;

public interface CompanyUserRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public User realmGet$user();
    public void realmSet$user(User value);
    public Company realmGet$company();
    public void realmSet$company(Company value);
}
