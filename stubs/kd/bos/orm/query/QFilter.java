// Stand-in for the platform's query filter, evaluated in memory over the rows of the store
// (kd.bos.orm.DataStore). and/or change the filter in place and return it, joined left to right.
// A path that crosses an entry or a multi-reference matches when any child matches; a reference
// compared with a scalar compares its id; an empty reference counts as 0 and an empty text as "".
// fromSerializedString reads the JSON form {"property": ..., "cp": ..., "value": ...}.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class QFilter implements Serializable {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public Object getValue() {
        return value;
    }

    public static QFilter fromSerializedString(String serialized) {
        JSONObject json = JSON.parseObject(serialized);
        Object value = json.get("value");
        if (value instanceof Collection) {
            List<Object> values = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                values.add(item instanceof Number ? ((Number) item).longValue() : item);
            }
            value = values;
        } else if (value instanceof Number) {
            value = ((Number) value).longValue();
        }
        return new QFilter(json.getString("property"), json.getString("cp"), value);
    }

    /** Whether a row matches, with entries pinned to one child row where a flat query joins them. */
    public boolean matches(DynamicObject row, Map<String, DynamicObject> pinned) {
        boolean result = test(DataStore.values(row, property, pinned));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(row, pinned);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean test(List<Object> actuals) {
        switch (cp) {
            case "!=":
                return actuals.isEmpty() || actuals.stream().anyMatch(actual -> !same(actual, value));
            case "not in":
                return actuals.isEmpty() || actuals.stream().anyMatch(actual -> expected().stream().noneMatch(e -> same(actual, e)));
            case "is null":
                return actuals.isEmpty() || actuals.stream().anyMatch(actual -> actual == null || "".equals(actual) || Long.valueOf(0L).equals(actual));
            default:
                return actuals.stream().anyMatch(this::test);
        }
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "in":
                return expected().stream().anyMatch(e -> same(actual, e));
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(value));
            default:
                throw new IllegalArgumentException("operator not supported here: " + cp);
        }
    }

    private Collection<?> expected() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return DataStore.toBoolean(actual) == DataStore.toBoolean(expected);
        }
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        BigDecimal a = number(actual);
        BigDecimal e = number(expected);
        if (a != null && e != null) {
            return a.compareTo(e) == 0;
        }
        if (actual instanceof Date || expected instanceof Date) {
            return compare(actual, expected) == 0;
        }
        return Objects.equals(actual.toString(), expected.toString());
    }

    private static int compare(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == null ? (expected == null ? 0 : -1) : 1;
        }
        if (actual instanceof Date || expected instanceof Date) {
            return DataStore.toDate(actual).compareTo(DataStore.toDate(expected));
        }
        BigDecimal a = number(actual);
        BigDecimal e = number(expected);
        if (a != null && e != null) {
            return a.compareTo(e);
        }
        return actual.toString().compareTo(expected.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && DataStore.isNumber(((String) value).trim())) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }

    private static boolean like(String actual, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return actual.matches(regex.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.append(')').toString();
    }
}
