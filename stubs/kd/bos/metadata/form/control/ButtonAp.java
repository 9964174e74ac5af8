// Stand-in for the platform's button control metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {

    public void setButtonStyle(int buttonStyle) {
        put("buttonStyle", buttonStyle);
    }
}
