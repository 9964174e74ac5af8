// Stand-in for the platform's multi-language text field property.
package kd.bos.entity.property;

public class MultiLangTextProp extends FieldProp {

    public MultiLangTextProp(String name, String displayName) {
        super(name, displayName);
    }
}
