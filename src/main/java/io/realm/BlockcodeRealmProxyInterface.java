/*
 * Declares Realm accessors for a blockcode record, pairing a realmGet$ and a realmSet$ method for
 * each stored field; a Realm proxy class implements them.
 */
package io.realm;

import java.util.Date;

import brametra.com.idcontrol.realm.entities.BlockcodeContact;
import brametra.com.idcontrol.realm.entities.Code;
import brametra.com.idcontrol.realm.entities.Subsector;

public interface BlockcodeRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$blockcode_id();
    public void realmSet$blockcode_id(int value);
    public Subsector realmGet$subsector();
    public void realmSet$subsector(Subsector value);
    public boolean realmGet$isBlockValid();
    public void realmSet$isBlockValid(boolean value);
    public Date realmGet$validThruDate();
    public void realmSet$validThruDate(Date value);
    public int realmGet$totalCodes();
    public void realmSet$totalCodes(int value);
    /**
     * The codes and contacts collections have only getters, so callers cannot replace them through
     * this interface; they come back as RealmResults query results, not as settable lists.
     */
    public RealmResults<Code> realmGet$codes();
    public RealmResults<BlockcodeContact> realmGet$contacts();
    public Date realmGet$created_at();
    public void realmSet$created_at(Date value);
    public boolean realmGet$mustSave();
    public void realmSet$mustSave(boolean value);
}
