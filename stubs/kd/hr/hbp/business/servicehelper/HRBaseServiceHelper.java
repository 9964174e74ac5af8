// Stand-in for the platform's entity service helper: reads and writes the rows of one entity in the
// in-memory store (kd.bos.orm.DataStore). Loads and queries return copies with all fields;
// queryOriginal* return flat rows keyed by the selected paths, references as ids, one row per entry
// row when a selected path goes into an entry. Saves assign ids from ORM.genLongId.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Every read goes through DataStore.select or DataStore.find on the entity name fixed at
 * construction, and the single-row forms keep only the first match through first(). sorted() turns
 * an orderBy string into a chain of comparators on the first value of each path, with nulls first
 * and "desc" reversing that one key. queryOriginalCollection builds a flat type from the selected
 * paths and expands only the first entry among them. It tests the filters once per entry row, so a
 * condition on an entry field and the returned values come from the same child row.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(DataStore.type(entityName));
    }

    /**
     * selectFields is ignored here, so each row carries every field, whereas the platform query
     * loads only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return DataStore.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = sorted(DataStore.select(entityName, filters), orderBy);
        return rows.subList(0, top > 0 ? Math.min(top, rows.size()) : rows.size()).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return DataStore.find(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return DataStore.find(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return first(DataStore.select(entityName, filter));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return first(DataStore.select(entityName, filters));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        return first(sorted(DataStore.select(entityName, filters), orderBy));
    }

    public DynamicObject loadSingle(Object pk) {
        return DataStore.find(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return first(DataStore.select(entityName, filter));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(DataStore.select(entityName, filters));
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = DataStore.find(entityName, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return DataStore.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return first(queryOriginalCollection(selectFields, filters));
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectType entityType = DataStore.type(entityName);
        DynamicObjectType flatType = new DynamicObjectType(entityName);
        String entry = null;
        for (String field : selectFields.split(",")) {
            field = field.trim();
            if (field.isEmpty()) {
                continue;
            }
            flatType.getProperties().add(new FieldProp(field, field));
            String head = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
            if (entry == null && entityType.getProperty(head) instanceof EntryProp
                    && !(entityType.getProperty(head) instanceof MulBasedataProp)) {
                entry = head;
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(flatType);
        for (DynamicObject row : DataStore.select(entityName)) {
            List<DynamicObject> children = entry == null || row.getDynamicObjectCollection(entry).isEmpty()
                    ? Collections.singletonList(null) : row.getDynamicObjectCollection(entry);
            for (DynamicObject child : children) {
                Map<String, DynamicObject> pinned = new HashMap<>();
                if (entry != null) {
                    pinned.put(entry, child);
                }
                if (!DataStore.matches(row, pinned, filters)) {
                    continue;
                }
                DynamicObject flat = result.addNew();
                flatType.getProperties().values().forEach(property -> {
                    List<Object> values = DataStore.values(row, property.getName(), pinned);
                    flat.set(property.getName(), values.isEmpty() ? null : values.get(0));
                });
            }
        }
        return result;
    }

    public int count(String entityName, QFilter[] filters) {
        return DataStore.select(entityName, filters).size();
    }

    public int deleteByFilter(QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }

    public Object[] save(DynamicObject[] objects) {
        DataStore.save(objects);
        return objects;
    }

    public Object saveOne(DynamicObject object) {
        DataStore.save(object);
        return object;
    }

    public Object[] update(DynamicObject[] objects) {
        return save(objects);
    }

    public void updateDataOne(DynamicObject object) {
        DataStore.save(object);
    }

    public void updateDatas(DynamicObject[] objects) {
        DataStore.save(objects);
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<DynamicObject> sorted(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return rows;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(row -> {
                List<Object> values = DataStore.values(row, words[0], Collections.emptyMap());
                return values.isEmpty() ? null : (Comparable) values.get(0);
            }, Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        List<DynamicObject> result = new ArrayList<>(rows);
        result.sort(order);
        return result;
    }
}
