// Stand-in for the HR platform's dynamic-object helper: copying same-named properties between
// objects and turning an object into a map.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class HRDynamicObjectUtils {

    /**
     * Copies every property the target's type has and the source also has, the id included.
     * References keep what they point at; entries get new child rows (without ids) with the child
     * properties copied the same way.
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.<String>emptySet());
    }

    /**
     * As copy(source, target), but with ignoreId true the target keeps its own id (the callers
     * give the copy a new id to make it a new row).
     */
    public static void copy(DynamicObject source, DynamicObject target, boolean ignoreId) {
        copy(source, target, ignoreId ? Collections.singleton("id") : Collections.<String>emptySet());
    }

    /**
     * As copy(source, target), leaving out the named properties of the top-level object.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> excluded) {
        if (source == null || target == null) {
            return;
        }
        for (IDataEntityProperty property : target.getDataEntityType().getProperties().values()) {
            String name = property.getName();
            if (excluded.contains(name) || !source.containsProperty(name)) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject child : source.getDynamicObjectCollection(name)) {
                    copy(child, rows.addNew(), Collections.singleton("id"));
                }
            } else if (property instanceof BasedataProp) {
                Object ref = source.get(name);
                target.set(name, ref != null ? ref : source.getRaw(name));
            } else {
                target.set(name, source.get(name));
            }
        }
    }

    /**
     * The object's properties by name: references as the referenced id, multi-language texts as
     * their text, entries as lists of maps.
     */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (obj == null) {
            return map;
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties().values()) {
            String name = property.getName();
            Object value = obj.getRaw(name);
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(convertDynamicObjectToMap(row));
                }
                value = rows;
            } else if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            }
            map.put(name, value);
        }
        return map;
    }
}
