/*
 * Declares Realm accessors for a link record that pairs one Event with one User, through getter
 * and setter pairs.
 */
package io.realm;

import brametra.com.idcontrol.realm.entities.Event;
import brametra.com.idcontrol.realm.entities.User;

public interface EventUserRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public Event realmGet$event();
    public void realmSet$event(Event value);
    public User realmGet$user();
    public void realmSet$user(User value);
}
