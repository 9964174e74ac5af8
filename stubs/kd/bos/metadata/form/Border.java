// Stand-in for the platform's control border metadata: the sides set on it (e.g. "2px_solid_#fff").
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Border {

    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setLeft(String left) {
        sides.put("left", left);
    }

    public void setBottom(String bottom) {
        sides.put("bottom", bottom);
    }

    Map<String, Object> toMap() {
        return new LinkedHashMap<>(sides);
    }
}
