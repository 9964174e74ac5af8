// Stand-in for the platform's dynamic object: a row of an entity, map-backed and typed by its
// DynamicObjectType. Reference fields hold the referenced row's id and resolve to that row (from
// the in-memory store kd.bos.orm.DataStore) on navigation; "a.b.c" walks references; "x_id" and
// "x.id" read a reference's id. An unknown property throws, as on the platform.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;

public class DynamicObject implements Serializable {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties().values()) {
            values.put(property.getName(), DataStore.defaultValue(property));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property instanceof BasedataProp) {
            Object raw = values.get(name);
            if (raw == null || raw instanceof DynamicObject) {
                return raw;
            }
            String refEntity = ((BasedataProp) property).getRefEntity();
            DynamicObject ref = DataStore.find(refEntity, raw);
            if (ref != null) {
                values.put(name, ref);
                return ref;
            }
            // A row not saved yet (or not in the store): a row of its entity holding only the id.
            boolean empty = raw instanceof String ? ((String) raw).isEmpty() : DataStore.toLong(raw) == 0L;
            if (empty || !DataStore.hasEntity(refEntity)) {
                return null;
            }
            ref = new DynamicObject(DataStore.type(refEntity));
            ref.set("id", raw);
            return ref;
        }
        if (property != null) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if ("id".equals(rest) && type.getProperty(head) instanceof BasedataProp) {
                return getRefId(head);
            }
            if (type.getProperty(head) instanceof EntryProp) {
                throw new IllegalArgumentException(type.getName() + ": property " + name + " crosses an entry");
            }
            DynamicObject ref = (DynamicObject) get(head);
            return ref == null ? null : ref.get(rest);
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            return getRefId(name.substring(0, name.length() - 3));
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + name);
    }

    private Object getRefId(String name) {
        Object raw = values.get(name);
        return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")) {
            property = type.getProperty(name.substring(0, name.length() - 3));
            if (property instanceof BasedataProp) {
                values.put(property.getName(), DataStore.convert(property, value));
                return;
            }
        }
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        values.put(name, DataStore.convert(property, value));
    }

    public String getString(String name) {
        Object value = type.getProperty(name) instanceof BasedataProp ? getRefId(name) : get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    public long getLong(String name) {
        return DataStore.toLong(type.getProperty(name) instanceof BasedataProp ? getRefId(name) : get(name));
    }

    public int getInt(String name) {
        return (int) DataStore.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return DataStore.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
    }

    /**
     * The raw value of a property as stored: a reference gives its id, not the row.
     */
    public Object getRaw(String name) {
        IDataEntityProperty property = type.getProperty(name);
        return property instanceof BasedataProp ? getRefId(name) : values.get(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynamicObject)) {
            return false;
        }
        DynamicObject other = (DynamicObject) o;
        return hasPk() && Objects.equals(type.getName(), other.type.getName())
                && Objects.equals(String.valueOf(getPkValue()), String.valueOf(other.getPkValue()));
    }

    @Override
    public int hashCode() {
        return hasPk() ? Objects.hash(type.getName(), String.valueOf(getPkValue())) : System.identityHashCode(this);
    }

    private boolean hasPk() {
        Object pk = getPkValue();
        return pk != null && !"".equals(pk) && !Long.valueOf(0L).equals(pk);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
