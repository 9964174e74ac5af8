// Stand-in for the platform's form view interface.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
