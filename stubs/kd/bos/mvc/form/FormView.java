// Stand-in for the platform's form view: a bean with a show parameter and a page cache (no data
// model), recording the forms it was asked to show and the control metadata it was sent.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class FormView implements IFormView {

    private final Map<String, String> cache = new LinkedHashMap<>();

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();

    private final FormShowParameter formShowParameter = new FormShowParameter();

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        // Always null in this stub, unlike the platform's form view, which gives the data model
        // behind its form.
        return null;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Keeps the latest metadata sent for each control key. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }
}
