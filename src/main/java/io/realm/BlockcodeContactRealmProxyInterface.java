/*
 * Declares the Realm accessor pairs for a blockcode contact record. Each field has a realmGet$
 * reader and a realmSet$ writer, and a Realm proxy class implementing this interface backs them
 * with stored data.
 */
package io.realm;

import java.util.Date;

import brametra.com.idcontrol.realm.entities.Blockcode;

public interface BlockcodeContactRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$blockcode_contact_id();
    public void realmSet$blockcode_contact_id(int value);
    public Date realmGet$created_at();
    public void realmSet$created_at(Date value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    /**
     * Links the contact to a whole Blockcode object rather than holding only its id.
     */
    public Blockcode realmGet$blockcode();
    public void realmSet$blockcode(Blockcode value);
    public boolean realmGet$isActive();
    public void realmSet$isActive(boolean value);
    public Date realmGet$sentEmailDate();
    public void realmSet$sentEmailDate(Date value);
    public boolean realmGet$mustSave();
    public void realmSet$mustSave(boolean value);
}
