// Stand-in for the platform's label control: keeps its key, view and click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Label {

    private final List<AbstractFormPlugin> clickListeners = new ArrayList<>();

    private String key;

    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * Only stores the listener; the platform's label calls its click listeners when the label is
     * clicked.
     */
    public void addClickListener(AbstractFormPlugin listener) {
        clickListeners.add(listener);
    }

    public List<AbstractFormPlugin> getClickListeners() {
        return clickListeners;
    }
}
