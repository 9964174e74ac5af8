// Stand-in for the platform's control metadata base: keeps the properties set on a control;
// createControl() gives them as a map (key first, then the properties in the order set; styles
// as nested maps, multi-language texts as their text, child controls under "items").
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    private String key;

    protected void put(String name, Object value) {
        properties.put(name, value);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
        put("id", id);
    }

    public void setName(LocaleString name) {
        put("name", name);
    }

    public void setStyle(Style style) {
        put("style", style);
    }

    public void setWidth(LocaleString width) {
        put("width", width);
    }

    public void setHeight(LocaleString height) {
        put("height", height);
    }

    public void setForeColor(String foreColor) {
        put("foreColor", foreColor);
    }

    public void setFontSize(int fontSize) {
        put("fontSize", fontSize);
    }

    /** The child controls of a container; empty for a plain control. */
    protected List<ControlAp> children() {
        return new ArrayList<>();
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            control.put(entry.getKey(), toMetadata(entry.getValue()));
        }
        List<ControlAp> children = children();
        if (!children.isEmpty()) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (ControlAp child : children) {
                items.add(child.createControl());
            }
            control.put("items", items);
        }
        return control;
    }

    private static Object toMetadata(Object value) {
        if (value instanceof Style) {
            return ((Style) value).toMap();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }
}
