// The in-memory store behind the platform stand-ins (HRBaseServiceHelper, BusinessDataServiceHelper,
// OperationServiceHelper, MetadataServiceHelper, EntityMetadataCache, ORM), as the platform's database
// would hold it. Entity metadata is read from "metadata/<entity>.json" on the class path, preset rows
// from "data/<entity>.json", both on first use of the entity (and again after reset()).
//
// Metadata file: an object of field name to kind, where a kind is "text", "mulstring", "long", "int",
// "boolean", "date", "decimal", "ref:<entity>" or "mulref:<entity>", each optionally followed by
// "|<display name>", or a nested object for an entry (whose rows get "id" and "seq"). Every entity
// gets a long "id" unless it declares one. "@inheritpath" sets the inherit path; "@entryof":
// "<entity>.<entry>" with "@parent": "<field>" makes an entity whose rows are that entry's rows, with
// the parent row's id in the named field.
// Data file: an array of rows; references are given as ids, multi-references as arrays of ids,
// entries as arrays of rows, dates as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss".
package kd.bos.orm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MultiLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /** entity of an "@entryof" entity: parent entity, entry name, parent field. */
    private static final Map<String, String[]> ENTRY_OF = new HashMap<>();

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    private DataStore() {
    }

    /** Drops every row; preset rows are read again on next use. */
    public static synchronized void reset() {
        TABLES.clear();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static synchronized boolean hasEntity(String entity) {
        return TYPES.containsKey(entity) || resource("metadata/" + entity + ".json") != null;
    }

    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type != null) {
            return type;
        }
        String text = resource("metadata/" + entity + ".json");
        if (text == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        JSONObject fields = JSON.parseObject(text);
        type = new MainEntityType(entity);
        if (fields.containsKey("@entryof")) {
            String[] entryOf = fields.getString("@entryof").split("\\.");
            String parentField = fields.getString("@parent");
            DynamicObjectType itemType = ((EntryProp) type(entryOf[0]).getProperty(entryOf[1])).getItemType();
            for (IDataEntityProperty property : itemType.getProperties().values()) {
                type.getProperties().add(property);
            }
            type.getProperties().add(new BasedataProp(parentField, parentField, entryOf[0]));
            ENTRY_OF.put(entity, new String[]{entryOf[0], entryOf[1], parentField});
        } else {
            if (!fields.containsKey("id")) {
                type.getProperties().add(new LongProp("id", "id"));
            }
            addFields(type, fields);
        }
        type.setInheritPath(fields.getString("@inheritpath") == null ? "" : fields.getString("@inheritpath"));
        TYPES.put(entity, type);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if (name.startsWith("@")) {
                continue;
            }
            if (field.getValue() instanceof JSONObject) {
                DynamicObjectType itemType = new DynamicObjectType(name);
                itemType.getProperties().add(new LongProp("id", "id"));
                itemType.getProperties().add(new IntegerProp("seq", "seq"));
                addFields(itemType, (JSONObject) field.getValue());
                type.getProperties().add(new EntryProp(name, name, itemType));
                continue;
            }
            String[] kindAndName = field.getValue().toString().split("\\|", 2);
            String display = kindAndName.length > 1 ? kindAndName[1] : name;
            String kind = kindAndName[0];
            type.getProperties().add(property(name, display, kind));
        }
    }

    private static IDataEntityProperty property(String name, String display, String kind) {
        if (kind.startsWith("ref:")) {
            return new BasedataProp(name, display, kind.substring(4));
        }
        if (kind.startsWith("mulref:")) {
            DynamicObjectType itemType = new DynamicObjectType(name);
            itemType.getProperties().add(new LongProp("id", "id"));
            itemType.getProperties().add(new BasedataProp("fbasedataid", "fbasedataid", kind.substring(7)));
            return new MulBasedataProp(name, display, itemType, kind.substring(7));
        }
        switch (kind) {
            case "text":
                return new TextProp(name, display);
            case "mulstring":
                return new MultiLangTextProp(name, display);
            case "long":
                return new LongProp(name, display);
            case "int":
                return new IntegerProp(name, display);
            case "boolean":
                return new BooleanProp(name, display);
            case "date":
                return new DateTimeProp(name, display);
            case "decimal":
                return new DecimalProp(name, display);
            default:
                throw new IllegalArgumentException("unknown field kind " + kind + " of " + name);
        }
    }

    private static String resource(String path) {
        try (InputStream in = DataStore.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    private static Map<Object, DynamicObject> table(String entity) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        if (table != null) {
            return table;
        }
        MainEntityType type = type(entity);
        table = new LinkedHashMap<>();
        TABLES.put(entity, table);
        String text = resource("data/" + entity + ".json");
        if (text != null) {
            for (Object row : JSON.parseArray(text)) {
                DynamicObject obj = fromJson(type, (JSONObject) row);
                table.put(pk(type, obj.getPkValue()), obj);
            }
        }
        return table;
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            IDataEntityProperty property = type.getProperty(field.getKey());
            if (property instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                for (Object id : (JSONArray) field.getValue()) {
                    DynamicObject row = rows.addNew();
                    row.set("id", nextId());
                    row.set("fbasedataid", id);
                }
            } else if (property instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                int seq = 0;
                for (Object child : (JSONArray) field.getValue()) {
                    DynamicObject row = fromJson(rows.getDynamicObjectType(), (JSONObject) child);
                    row.set("seq", ++seq);
                    if (toLong(row.getPkValue()) == 0L) {
                        row.set("id", nextId());
                    }
                    rows.add(row);
                }
            } else {
                obj.set(field.getKey(), field.getValue());
            }
        }
        return obj;
    }

    // ---- reading and writing rows ----

    /** A copy of the row with this primary key, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        if (pk == null || !hasEntity(entity)) {
            return null;
        }
        MainEntityType type = type(entity);
        Object key = pk(type, pk);
        if (ENTRY_OF.containsKey(entity)) {
            for (DynamicObject row : rows(entity)) {
                if (key.equals(pk(type, row.getPkValue()))) {
                    return row;
                }
            }
            return null;
        }
        DynamicObject row = table(entity).get(key);
        return row == null ? null : copy(row);
    }

    /** Copies of the rows matching all filters, in the order they were first saved. */
    public static synchronized List<DynamicObject> select(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (matches(row, Collections.emptyMap(), filters)) {
                result.add(ENTRY_OF.containsKey(entity) ? row : copy(row));
            }
        }
        return result;
    }

    public static boolean matches(DynamicObject row, Map<String, DynamicObject> pinned, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(row, pinned)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Collection<DynamicObject> rows(String entity) {
        MainEntityType type = type(entity);
        String[] entryOf = ENTRY_OF.get(entity);
        if (entryOf == null) {
            return table(entity).values();
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject parent : table(entryOf[0]).values()) {
            for (DynamicObject child : parent.getDynamicObjectCollection(entryOf[1])) {
                DynamicObject row = new DynamicObject(type);
                for (IDataEntityProperty property : child.getDataEntityType().getProperties().values()) {
                    row.set(property.getName(), copyValue(child.getRaw(property.getName())));
                }
                row.set(entryOf[2], parent.getPkValue());
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Saves the rows: a row without a primary key and entry rows without one get ids from
     * ORM.genLongId, set on the given objects; the store keeps a copy.
     */
    public static synchronized void save(DynamicObject... objects) {
        for (DynamicObject obj : objects) {
            MainEntityType type = type(obj.getDataEntityType().getName());
            if (ENTRY_OF.containsKey(type.getName())) {
                throw new IllegalArgumentException("save the parent of " + type.getName());
            }
            assignIds(obj);
            table(type.getName()).put(pk(type, obj.getPkValue()), copy(obj));
        }
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
            obj.set("id", nextId());
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties().values()) {
            if (property instanceof EntryProp) {
                int seq = 0;
                for (DynamicObject child : obj.getDynamicObjectCollection(property.getName())) {
                    if (!(property instanceof MulBasedataProp) && child.getInt("seq") == 0) {
                        child.set("seq", ++seq);
                    }
                    assignIds(child);
                }
            }
        }
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<Object> keys = new ArrayList<>();
        MainEntityType type = type(entity);
        for (DynamicObject row : table(entity).values()) {
            if (matches(row, Collections.emptyMap(), filters)) {
                keys.add(pk(type, row.getPkValue()));
            }
        }
        keys.forEach(table(entity)::remove);
        return keys.size();
    }

    /** A deep copy: entries copied, references kept as ids. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty property : source.getDataEntityType().getProperties().values()) {
            target.set(property.getName(), copyValue(source.getRaw(property.getName())));
        }
        return target;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection rows = new DynamicObjectCollection(source.getDynamicObjectType());
            source.forEach(row -> rows.add(copy(row)));
            return rows;
        }
        return value;
    }

    private static Object pk(DynamicObjectType type, Object pk) {
        if (type.getProperty("id") instanceof TextProp) {
            return pk instanceof DynamicObject ? String.valueOf(((DynamicObject) pk).getPkValue()) : String.valueOf(pk);
        }
        return pk instanceof String && !isNumber(((String) pk).trim()) && !((String) pk).trim().isEmpty() ? pk : toLong(pk);
    }

    // ---- paths, as filters and flat queries read them ----

    /**
     * The values at a path of a row: a reference gives its id (0 when empty) unless the path goes
     * on through it; a path through an entry or a multi-reference gives one value per child row
     * (only the pinned child of an entry, when one is pinned).
     */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> pinned) {
        List<Object> result = new ArrayList<>();
        if (row == null) {
            return result;
        }
        DynamicObjectType type = row.getDataEntityType();
        if (type.getProperty(path) != null && !(type.getProperty(path) instanceof EntryProp)) {
            result.add(scalar(type.getProperty(path), row.getRaw(path)));
            return result;
        }
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        String rest = dot > 0 ? path.substring(dot + 1) : null;
        IDataEntityProperty property = type.getProperty(head);
        if (property == null && head.endsWith("_id") && rest == null) {
            property = type.getProperty(head.substring(0, head.length() - 3));
            if (property instanceof BasedataProp) {
                result.add(scalar(property, row.getRaw(property.getName())));
                return result;
            }
        }
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + path);
        }
        if (property instanceof EntryProp) {
            Collection<DynamicObject> children = row.getDynamicObjectCollection(head);
            if (pinned.containsKey(head)) {
                children = pinned.get(head) == null ? Collections.emptyList() : Collections.singletonList(pinned.get(head));
            }
            for (DynamicObject child : children) {
                result.addAll(values(child, rest == null ? "fbasedataid" : rest, pinned));
            }
            return result;
        }
        if ("id".equals(rest) || "fbasedataid_id".equals(rest)) {
            result.add(scalar(property, row.getRaw(head)));
            return result;
        }
        result.addAll(values(row.getDynamicObject(head), rest, Collections.emptyMap()));
        return result;
    }

    private static Object scalar(IDataEntityProperty property, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null && (property instanceof BasedataProp || property instanceof LongProp)) {
            return 0L;
        }
        if (value == null && property instanceof TextProp) {
            return "";
        }
        return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
    }

    // ---- values ----

    public static Object defaultValue(IDataEntityProperty property) {
        if (property instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) property).getItemType());
        }
        if (property instanceof TextProp || property instanceof MultiLangTextProp) {
            return "";
        }
        if (property instanceof LongProp) {
            return 0L;
        }
        if (property instanceof IntegerProp) {
            return 0;
        }
        if (property instanceof BooleanProp) {
            return Boolean.FALSE;
        }
        if (property instanceof DecimalProp) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    /** A value converted to the kind of the property it is set on. */
    public static Object convert(IDataEntityProperty property, Object value) {
        if (value == null || property.getClass() == FieldProp.class || property instanceof EntryProp) {
            return value;
        }
        if (property instanceof TextProp) {
            return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
        }
        if (property instanceof MultiLangTextProp) {
            return value instanceof LocaleString ? value : value.toString();
        }
        if (property instanceof LongProp) {
            return value instanceof String && !isNumber((String) value) ? value : toLong(value);
        }
        if (property instanceof IntegerProp) {
            return (int) toLong(value);
        }
        if (property instanceof BooleanProp) {
            return toBoolean(value);
        }
        if (property instanceof DecimalProp) {
            return value instanceof BigDecimal ? value : "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }
        if (property instanceof DateTimeProp) {
            return toDate(value);
        }
        if (property instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                return value;
            }
            if (value instanceof Number || value instanceof String && isNumber((String) value)) {
                return toLong(value);
            }
            return "".equals(value) ? null : value;
        }
        return value;
    }

    public static boolean isNumber(String text) {
        return text.matches("-?\\d+");
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0L;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
