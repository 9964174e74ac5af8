// Stand-in for the platform's label control metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    public void setClickable(boolean clickable) {
        put("clickable", clickable);
    }
}
