// Stand-in for the platform's control style metadata: border, margin and padding.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {

    private Border border;

    private Margin margin;

    private Padding padding;

    public void setBorder(Border border) {
        this.border = border;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (border != null) {
            map.put("border", border.toMap());
        }
        if (margin != null) {
            map.put("margin", margin.toMap());
        }
        if (padding != null) {
            map.put("padding", padding.toMap());
        }
        return map;
    }
}
