// Stand-in for the platform's container metadata base: a control holding child controls, with the
// flex layout properties the containers share.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class ContainerAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    protected List<ControlAp> children() {
        return items;
    }

    public void setBackColor(String backColor) {
        put("backColor", backColor);
    }

    public void setCollapsible(boolean collapsible) {
        put("collapsible", collapsible);
    }

    public void setDirection(String direction) {
        put("direction", direction);
    }

    public void setWrap(boolean wrap) {
        put("wrap", wrap);
    }

    public void setGrow(int grow) {
        put("grow", grow);
    }

    public void setShrink(int shrink) {
        put("shrink", shrink);
    }

    public void setAlignItems(String alignItems) {
        put("alignItems", alignItems);
    }

    public void setOverflow(String overflow) {
        put("overflow", overflow);
    }
}
