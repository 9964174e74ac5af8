// Stand-in for the platform's get-control event: the key of the control asked for, and the
// control a plug-in supplies for it.
package kd.bos.form.events;

import kd.bos.form.control.Label;

public class OnGetControlArgs {

    private final String key;

    private Label control;

    public OnGetControlArgs(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Label getControl() {
        return control;
    }

    public void setControl(Label control) {
        this.control = control;
    }
}
