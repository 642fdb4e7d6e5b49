/*
 * Declares Realm accessors for a single code record, with a getter and setter for each field,
 * including a link to its owning Blockcode.
 */
package io.realm;

import java.util.Date;

import brametra.com.idcontrol.realm.entities.Blockcode;

public interface CodeRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$code();
    public void realmSet$code(String value);
    public Blockcode realmGet$blockcode();
    public void realmSet$blockcode(Blockcode value);
    public boolean realmGet$isCodeValid();
    public void realmSet$isCodeValid(boolean value);
    /**
     * Typed as a Date object, so unlike the primitive boolean flags it can hold null.
     */
    public Date realmGet$useCodeDate();
    public void realmSet$useCodeDate(Date value);
    public boolean realmGet$mustSave();
    public void realmSet$mustSave(boolean value);
}
