// Stand-in for Realm (in-memory object store, for running the app on the JVM under Robolectric).
package io.realm;

/**
 * Schema migration callback. The in-memory store is new on every start, so it never calls this.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
