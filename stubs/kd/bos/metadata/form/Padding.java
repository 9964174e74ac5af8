// Stand-in for the platform's control padding metadata: the sides set on it.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Padding {

    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setLeft(String left) {
        sides.put("left", left);
    }

    Map<String, Object> toMap() {
        return new LinkedHashMap<>(sides);
    }
}
