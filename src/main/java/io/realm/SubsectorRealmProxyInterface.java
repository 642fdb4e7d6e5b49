/*
 * Declares Realm accessors for a subsector record, linking it up to its Sector and User and down
 * to its Blockcode collection, with getter and setter pairs for plain fields.
 */
package io.realm;

import brametra.com.idcontrol.realm.entities.Blockcode;
import brametra.com.idcontrol.realm.entities.BlockcodeContact;
import brametra.com.idcontrol.realm.entities.Sector;
import brametra.com.idcontrol.realm.entities.User;

public interface SubsectorRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$subsector_id();
    public void realmSet$subsector_id(int value);
    public Sector realmGet$sector();
    public void realmSet$sector(Sector value);
    public User realmGet$user();
    public void realmSet$user(User value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public boolean realmGet$isActive();
    public void realmSet$isActive(boolean value);
    /**
     * Blockcodes has a getter only; lastContact, by contrast, is a single BlockcodeContact link
     * that can be reassigned through its setter.
     */
    public RealmResults<Blockcode> realmGet$blockcodes();
    public boolean realmGet$mustSave();
    public void realmSet$mustSave(boolean value);
    public BlockcodeContact realmGet$lastContact();
    public void realmSet$lastContact(BlockcodeContact value);
}
