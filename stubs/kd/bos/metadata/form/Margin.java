// Stand-in for the platform's control margin metadata: the sides set on it.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {

    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setTop(String top) {
        sides.put("top", top);
    }

    public void setBottom(String bottom) {
        sides.put("bottom", bottom);
    }

    public void setLeft(String left) {
        sides.put("left", left);
    }

    Map<String, Object> toMap() {
        return new LinkedHashMap<>(sides);
    }
}
