// Stand-in for Realm (in-memory object store, for running the app on the JVM under Robolectric).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Query over the stored objects of one class. Conditions are ANDed; or() between two conditions
 * ORs them, with AND binding tighter (a, b, or(), c means (a AND b) OR c). A leading or trailing
 * or() is ignored. Fields are Java field names of the class or its superclasses; an unknown field
 * throws IllegalArgumentException. Numbers compare by value; a null field value matches only null.
 */
public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    /** OR of groups, each group the AND of its conditions. Never empty. */
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();
    private boolean orPending;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<Predicate<Object>>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Float value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> or() {
        orPending = true;
        return this;
    }

    /** Matches objects whose field equals any of values. */
    public RealmQuery<E> in(String fieldName, Integer[] values) {
        if (values == null) {
            throw new IllegalArgumentException("Non-null 'values' must be provided.");
        }
        final Field field = field(fieldName);
        final Integer[] copy = values.clone();
        return add(new Predicate<Object>() {
            @Override
            public boolean test(Object object) {
                Object actual = Realm.read(object, field);
                for (Integer value : copy) {
                    if (Realm.valuesEqual(actual, value)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(frozenCopy());
    }

    /** The first matching object in insertion order, or null. */
    public E findFirst() {
        List<E> matches = snapshot();
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Largest value of a number field among the matching objects (Long for integer fields, Double
     * for floating point ones), or null when nothing matches or all values are null.
     */
    public Number max(String fieldName) {
        Field field = field(fieldName);
        Class<?> type = Realm.boxed(field.getType());
        boolean integral = type == Integer.class || type == Long.class || type == Short.class || type == Byte.class;
        boolean floating = type == Double.class || type == Float.class;
        if (!integral && !floating) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of " + clazz.getSimpleName() + " is not a number field.");
        }
        Number result = null;
        for (E object : snapshot()) {
            Number value = (Number) Realm.read(object, field);
            if (value == null) {
                continue;
            }
            if (integral) {
                if (result == null || value.longValue() > result.longValue()) {
                    result = value.longValue();
                }
            } else if (result == null || value.doubleValue() > result.doubleValue()) {
                result = value.doubleValue();
            }
        }
        return result;
    }

    // ---- used by Realm and RealmResults ----

    /** Condition that the to-one link field points (by identity) at target; for back-links. */
    RealmQuery<E> linkedTo(String fieldName, final Object target) {
        final Field field = field(fieldName);
        return add(new Predicate<Object>() {
            @Override
            public boolean test(Object object) {
                return Realm.read(object, field) == target;
            }
        });
    }

    Class<E> type() {
        return clazz;
    }

    boolean matches(Object object) {
        for (List<Predicate<Object>> group : groups) {
            boolean all = true;
            for (Predicate<Object> condition : group) {
                if (!condition.test(object)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** The objects matching right now, in insertion order. */
    List<E> snapshot() {
        return realm.select(this);
    }

    boolean deleteAll() {
        return realm.deleteAll(this);
    }

    // ---- internals ----

    private RealmQuery<E> frozenCopy() {
        RealmQuery<E> copy = new RealmQuery<E>(realm, clazz);
        copy.groups.clear();
        for (List<Predicate<Object>> group : groups) {
            copy.groups.add(new ArrayList<Predicate<Object>>(group));
        }
        return copy;
    }

    private Field field(String fieldName) {
        return Realm.Model.of(clazz).field(fieldName);
    }

    private RealmQuery<E> equal(String fieldName, final Object value) {
        final Field field = field(fieldName);
        return add(new Predicate<Object>() {
            @Override
            public boolean test(Object object) {
                return Realm.valuesEqual(Realm.read(object, field), value);
            }
        });
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<Predicate<Object>> current = groups.get(groups.size() - 1);
        if (orPending && !current.isEmpty()) {
            current = new ArrayList<Predicate<Object>>();
            groups.add(current);
        }
        orPending = false;
        current.add(condition);
        return this;
    }
}
