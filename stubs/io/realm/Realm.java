// Stand-in for Realm (in-memory object store, for running the app on the JVM under Robolectric).
package io.realm;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

/**
 * In-memory object store. Stored objects are the app's own instances (no proxies): reads and
 * writes of their fields go straight to them. Fields are found by reflection over the class and
 * its superclasses up to RealmObject; static, transient and synthetic fields are skipped.
 *
 * All store operations are synchronized on the instance, so one instance may be used from
 * several threads. Writes are not required to happen inside a transaction.
 */
public class Realm {

    /** A block run inside a write transaction by executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    /** Stored objects per exact class, in insertion order. */
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private boolean inTransaction;

    private Realm() {
    }

    /** Nothing to set up for the in-memory store. */
    public static void init(Context context) {
    }

    /**
     * The store of this configuration object: empty on the first call, the same store on later
     * calls with the same object. Every new configuration object gets a new, empty store.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (configuration) {
            if (configuration.realm == null) {
                configuration.realm = new Realm();
            }
            return configuration.realm;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("A non-null class must be provided");
        }
        return new RealmQuery<E>(this, clazz);
    }

    // ---- transactions (bookkeeping only) ----

    /** Opens a transaction; does nothing if one is already open. */
    public synchronized void beginTransaction() {
        inTransaction = true;
    }

    /** Ends the transaction; does nothing if none is open. */
    public synchronized void commitTransaction() {
        inTransaction = false;
    }

    /**
     * Ends the transaction. Plain stand-in: nothing is undone, changes made since
     * beginTransaction() stay in the store.
     */
    public synchronized void cancelTransaction() {
        inTransaction = false;
    }

    public synchronized boolean isInTransaction() {
        return inTransaction;
    }

    /**
     * Runs the block inside a transaction. If none is open, one is opened, committed after the
     * block, or cancelled (and the exception rethrown) if the block throws. If one is already
     * open, the block just runs in it.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        boolean opened;
        synchronized (this) {
            opened = !inTransaction;
            inTransaction = true;
        }
        boolean done = false;
        try {
            transaction.execute(this);
            done = true;
        } finally {
            if (opened) {
                if (done) {
                    commitTransaction();
                } else {
                    cancelTransaction();
                }
            }
        }
    }

    // ---- writes ----

    /**
     * Creates and stores a new object of a class without primary key. Throws
     * IllegalArgumentException if the class has a @PrimaryKey field.
     */
    public synchronized <E extends RealmObject> E createObject(Class<E> clazz) {
        Model model = Model.of(clazz);
        if (model.primaryKey != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has a primary key, use"
                    + " 'createObject(Class<E>, Object)' instead.");
        }
        E object = Model.newInstance(clazz);
        manage(object);
        return object;
    }

    /**
     * Creates and stores a new object with the given primary key value. Throws
     * IllegalArgumentException if the class has no @PrimaryKey field or the value is already
     * stored for that class.
     */
    public synchronized <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Model model = Model.of(clazz);
        if (model.primaryKey == null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has no primary key, use"
                    + " 'createObject(Class<E>)' instead.");
        }
        if (findByPrimaryKey(clazz, primaryKeyValue) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue
                    + " (class " + clazz.getSimpleName() + ")");
        }
        E object = Model.newInstance(clazz);
        write(object, model.primaryKey, primaryKeyValue);
        manage(object);
        return object;
    }

    /**
     * Creates an object (or, when a stored object has the JSON's primary key, updates that one)
     * and copies the JSON's number, String and boolean values into the same-named fields. Link,
     * Date and list fields are left alone. Returns null when json is null. Throws
     * IllegalArgumentException if the class has a primary key and the JSON has no value for it,
     * or a value does not fit its field.
     */
    public synchronized <E extends RealmObject> E createObjectFromJson(Class<E> clazz, JSONObject json) {
        if (json == null) {
            return null;
        }
        Model model = Model.of(clazz);
        Map<Field, Object> values = new LinkedHashMap<>();
        for (Field field : model.fields) {
            String name = field.getName();
            if (!json.has(name) || !isSimple(field.getType())) {
                continue;
            }
            if (json.isNull(name)) {
                if (!field.getType().isPrimitive()) {
                    values.put(field, null);
                }
                continue;
            }
            values.put(field, jsonValue(json, name, field.getType()));
        }

        E object;
        if (model.primaryKey != null) {
            if (!values.containsKey(model.primaryKey) || values.get(model.primaryKey) == null) {
                throw new IllegalArgumentException("JSON object has no value for the primary key field '"
                        + model.primaryKey.getName() + "' of " + clazz.getSimpleName());
            }
            Object key = values.get(model.primaryKey);
            object = clazz.cast(findByPrimaryKey(clazz, key));
            if (object == null) {
                object = Model.newInstance(clazz);
                write(object, model.primaryKey, key);
                manage(object);
            }
        } else {
            object = Model.newInstance(clazz);
            manage(object);
        }
        for (Map.Entry<Field, Object> entry : values.entrySet()) {
            write(object, entry.getKey(), entry.getValue());
        }
        return object;
    }

    /**
     * If a stored object of the same class has the same primary key, copies every field value of
     * the given object into it and returns it. Otherwise stores the given object itself (it
     * becomes managed) and returns it. Unmanaged RealmObjects it links to are handled the same way
     * and the links are pointed at the stored objects. An object already managed by this store is
     * returned as it is. Throws IllegalArgumentException for null or a class without primary key.
     */
    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (object.realm != this && Model.of(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass().getSimpleName());
        }
        return copyOrUpdate(object, new IdentityHashMap<RealmObject, RealmObject>());
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copyOrUpdate(E source, Map<RealmObject, RealmObject> done) {
        if (source.realm == this) {
            return source;
        }
        RealmObject known = done.get(source);
        if (known != null) {
            return (E) known;
        }
        Model model = Model.of(source.getClass());
        RealmObject stored = model.primaryKey == null ? null
                : findByPrimaryKey(source.getClass(), read(source, model.primaryKey));
        if (stored == null) {
            done.put(source, source);
            manage(source);
            for (Field link : model.links) {
                Object target = read(source, link);
                if (target != null) {
                    write(source, link, copyOrUpdate((RealmObject) target, done));
                }
            }
            return source;
        }
        done.put(source, stored);
        for (Field field : model.fields) {
            Object value = read(source, field);
            if (value instanceof RealmObject) {
                value = copyOrUpdate((RealmObject) value, done);
            }
            write(stored, field, value);
        }
        return (E) stored;
    }

    // ---- used by RealmObject, RealmQuery, RealmResults ----

    /** Deletes a managed object and nulls the to-one links to it in all stored objects. */
    synchronized void delete(RealmObject object) {
        if (object.realm != this) {
            throw new IllegalStateException("Object is not managed by this Realm (never stored, or already deleted), so it cannot be removed.");
        }
        List<RealmObject> table = tables.get(object.getClass());
        for (int i = 0; table != null && i < table.size(); i++) {
            if (table.get(i) == object) {
                table.remove(i);
                break;
            }
        }
        object.realm = null;
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            List<Field> links = Model.of(entry.getKey()).links;
            if (links.isEmpty()) {
                continue;
            }
            for (RealmObject other : entry.getValue()) {
                for (Field link : links) {
                    if (read(other, link) == object) {
                        write(other, link, null);
                    }
                }
            }
        }
    }

    synchronized <E> List<E> select(RealmQuery<E> query) {
        List<E> result = new ArrayList<E>();
        List<RealmObject> table = tables.get(query.type());
        if (table != null) {
            for (RealmObject object : table) {
                if (query.matches(object)) {
                    result.add(query.type().cast(object));
                }
            }
        }
        return result;
    }

    synchronized boolean deleteAll(RealmQuery<?> query) {
        List<?> matches = select(query);
        for (Object object : matches) {
            delete((RealmObject) object);
        }
        return !matches.isEmpty();
    }

    /** Equality as queries and primary keys use it: numbers by value, others by equals(). */
    static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a;
            Number y = (Number) b;
            if (isIntegral(x) && isIntegral(y)) {
                return x.longValue() == y.longValue();
            }
            if (x instanceof Float || y instanceof Float) {
                return x.floatValue() == y.floatValue();
            }
            return x.doubleValue() == y.doubleValue();
        }
        return a.equals(b);
    }

    static Object read(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field " + field, e);
        }
    }

    static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    // ---- internals ----

    private void manage(RealmObject object) {
        Model model = Model.of(object.getClass());
        object.realm = this;
        List<RealmObject> table = tables.get(object.getClass());
        if (table == null) {
            table = new ArrayList<RealmObject>();
            tables.put(object.getClass(), table);
        }
        table.add(object);
        for (Field backlink : model.backlinks) {
            String linkField = backlink.getAnnotation(LinkingObjects.class).value();
            RealmQuery<?> query = new RealmQuery<Object>(this, Model.elementType(backlink)).linkedTo(linkField, object);
            write(object, backlink, query.findAll());
        }
    }

    private RealmObject findByPrimaryKey(Class<?> clazz, Object value) {
        Field primaryKey = Model.of(clazz).primaryKey;
        List<RealmObject> table = tables.get(clazz);
        if (table != null) {
            for (RealmObject object : table) {
                if (valuesEqual(read(object, primaryKey), value)) {
                    return object;
                }
            }
        }
        return null;
    }

    private static void write(Object object, Field field, Object value) {
        Class<?> type = field.getType();
        if (value == null && type.isPrimitive()) {
            throw new IllegalArgumentException("Field '" + field.getName() + "' of "
                    + field.getDeclaringClass().getSimpleName() + " is not nullable.");
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            Class<?> box = boxed(type);
            if (box == Integer.class) value = number.intValue();
            else if (box == Long.class) value = number.longValue();
            else if (box == Double.class) value = number.doubleValue();
            else if (box == Float.class) value = number.floatValue();
            else if (box == Short.class) value = number.shortValue();
            else if (box == Byte.class) value = number.byteValue();
        }
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot write field " + field, e);
        }
    }

    private static boolean isIntegral(Number number) {
        return number instanceof Integer || number instanceof Long
                || number instanceof Short || number instanceof Byte;
    }

    private static boolean isSimple(Class<?> type) {
        Class<?> box = boxed(type);
        return box == String.class || box == Boolean.class || box == Integer.class || box == Long.class
                || box == Double.class || box == Float.class || box == Short.class || box == Byte.class;
    }

    private static Object jsonValue(JSONObject json, String name, Class<?> type) {
        Class<?> box = boxed(type);
        try {
            if (box == String.class) return json.getString(name);
            if (box == Boolean.class) return json.getBoolean(name);
            if (box == Integer.class) return json.getInt(name);
            if (box == Long.class) return json.getLong(name);
            if (box == Double.class) return json.getDouble(name);
            if (box == Float.class) return (float) json.getDouble(name);
            if (box == Short.class) return (short) json.getInt(name);
            if (box == Byte.class) return (byte) json.getInt(name);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad JSON value for field '" + name + "': " + e.getMessage(), e);
        }
        throw new IllegalArgumentException("Field '" + name + "' cannot be read from JSON");
    }

    /** Reflection data of one model class, cached. */
    static final class Model {
        private static final Map<Class<?>, Model> CACHE = new ConcurrentHashMap<>();

        /** Stored fields: everything but static, transient, synthetic and @LinkingObjects fields. */
        final List<Field> fields = new ArrayList<>();
        /** Stored fields holding a to-one link (a RealmObject). */
        final List<Field> links = new ArrayList<>();
        /** @LinkingObjects fields, filled by the store when the object becomes managed. */
        final List<Field> backlinks = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        Field primaryKey;
        private final Class<?> clazz;

        static Model of(Class<?> clazz) {
            Model model = CACHE.get(clazz);
            if (model == null) {
                model = new Model(clazz);
                Model previous = CACHE.putIfAbsent(clazz, model);
                if (previous != null) {
                    model = previous;
                }
            }
            return model;
        }

        private Model(Class<?> clazz) {
            this.clazz = clazz;
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (field.isAnnotationPresent(LinkingObjects.class)) {
                        elementType(field);
                        backlinks.add(field);
                        continue;
                    }
                    if (byName.containsKey(field.getName())) {
                        continue;
                    }
                    fields.add(field);
                    byName.put(field.getName(), field);
                    if (RealmObject.class.isAssignableFrom(field.getType())) {
                        links.add(field);
                    }
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        primaryKey = field;
                    }
                }
            }
        }

        /** A stored field by Java field name; IllegalArgumentException if there is none. */
        Field field(String name) {
            Field field = byName.get(name);
            if (field == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + clazz.getSimpleName() + "'.");
            }
            return field;
        }

        /** X of a RealmResults&lt;X&gt; @LinkingObjects field. */
        @SuppressWarnings("unchecked")
        static Class<Object> elementType(Field field) {
            Type type = field.getGenericType();
            if (RealmResults.class.isAssignableFrom(field.getType()) && type instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (argument instanceof WildcardType) {
                    argument = ((WildcardType) argument).getUpperBounds()[0];
                }
                if (argument instanceof Class && RealmObject.class.isAssignableFrom((Class<?>) argument)) {
                    return (Class<Object>) argument;
                }
            }
            throw new IllegalStateException("@LinkingObjects field " + field
                    + " must be declared as RealmResults<X> with X a RealmObject class");
        }

        static <E> E newInstance(Class<E> clazz) {
            try {
                Constructor<E> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Constructor of " + clazz.getName() + " failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot instantiate " + clazz.getName()
                        + " (a no-argument constructor is needed)", e);
            }
        }
    }
}
