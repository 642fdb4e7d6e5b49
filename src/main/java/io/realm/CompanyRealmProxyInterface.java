/*
 * Declares Realm accessors for a company record: address parts, coordinates, notes, a selection
 * flag, a role id, a linked User, and collections of events and company-user links. Plain fields
 * come as realmGet$/realmSet$ pairs, while the two RealmResults collections have only getters.
 */
package io.realm;

import brametra.com.idcontrol.realm.entities.CompanyUser;
import brametra.com.idcontrol.realm.entities.Event;
import brametra.com.idcontrol.realm.entities.User;

public interface CompanyRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$company_id();
    public void realmSet$company_id(int value);
    public String realmGet$company();
    public void realmSet$company(String value);
    public String realmGet$address();
    public void realmSet$address(String value);
    public String realmGet$addressNumber();
    public void realmSet$addressNumber(String value);
    public String realmGet$city();
    public void realmSet$city(String value);
    public String realmGet$neighborhood();
    public void realmSet$neighborhood(String value);
    public String realmGet$state();
    public void realmSet$state(String value);
    public String realmGet$country();
    public void realmSet$country(String value);
    public String realmGet$zipCode();
    public void realmSet$zipCode(String value);
    public String realmGet$addressComplement();
    public void realmSet$addressComplement(String value);
    /**
     * Coordinates use boxed Double rather than double, so these accessors can return null, and
     * unboxing such a value throws NullPointerException.
     */
    public Double realmGet$lat();
    public void realmSet$lat(Double value);
    public Double realmGet$lng();
    public void realmSet$lng(Double value);
    public String realmGet$obs();
    public void realmSet$obs(String value);
    public boolean realmGet$isSelected();
    public void realmSet$isSelected(boolean value);
    /**
     * The role id is a boxed Integer and may likewise be null, unlike the primitive id and
     * company_id.
     */
    public Integer realmGet$user_role_id();
    public void realmSet$user_role_id(Integer value);
    public RealmResults<Event> realmGet$events();
    public User realmGet$user();
    public void realmSet$user(User value);
    public RealmResults<CompanyUser> realmGet$companyUsers();
}
