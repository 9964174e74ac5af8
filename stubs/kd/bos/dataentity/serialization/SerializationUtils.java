// Stand-in for the platform's serialization helper: JSON text through fastjson (a DynamicObject is
// written as its property values, references as ids, entries as lists), Base64 text through Java
// serialization.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SerializationUtils {

    private static final Log LOGGER = LogFactory.getLog(SerializationUtils.class);

    private static final ValueFilter DYNAMIC_OBJECT_VALUES = (owner, name, value) -> plain(value);

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj), DYNAMIC_OBJECT_VALUES);
    }

    /** The value with every DynamicObject in it (also inside maps, collections and arrays) as a map. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty property : obj.getDataEntityType().getProperties().values()) {
                values.put(property.getName(), plain(obj.getRaw(property.getName())));
            }
            return values;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        if (value instanceof Object[]) {
            return plain(Arrays.asList((Object[]) value));
        }
        return value;
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException("cannot serialize " + obj, e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * The object written by serializeToBase64; null when the text cannot be read back.
     */
    public static Object deSerializeFromBase64(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            LOGGER.warn("deSerializeFromBase64 failed", e);
            return null;
        }
    }
}
