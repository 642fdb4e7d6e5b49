/*
 * Declares Realm accessors for a sector record: its ids, owning Event and User, name, flags, its
 * subsectors collection and four code counters. Each field has a realmGet$/realmSet$ pair except
 * subsectors, which is read-only here.
 */
package io.realm;

import brametra.com.idcontrol.realm.entities.Event;
import brametra.com.idcontrol.realm.entities.Subsector;
import brametra.com.idcontrol.realm.entities.User;

public interface SectorRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$sector_id();
    public void realmSet$sector_id(int value);
    public Event realmGet$event();
    public void realmSet$event(Event value);
    public User realmGet$user();
    public void realmSet$user(User value);
    public String realmGet$sector();
    public void realmSet$sector(String value);
    public boolean realmGet$isActive();
    public void realmSet$isActive(boolean value);
    public boolean realmGet$canAccessAllSectors();
    public void realmSet$canAccessAllSectors(boolean value);
    public boolean realmGet$mustSave();
    public void realmSet$mustSave(boolean value);
    public RealmResults<Subsector> realmGet$subsectors();
    /**
     * The four code counters are primitive ints, so they can never be null; each is replaced whole
     * through its own setter.
     */
    public int realmGet$valid_codes();
    public void realmSet$valid_codes(int value);
    public int realmGet$invalid_codes();
    public void realmSet$invalid_codes(int value);
    public int realmGet$repeated_codes();
    public void realmSet$repeated_codes(int value);
    public int realmGet$used_codes();
    public void realmSet$used_codes(int value);
}
