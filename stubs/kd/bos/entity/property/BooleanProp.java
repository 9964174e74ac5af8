// Stand-in for the platform's boolean field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name, String displayName) {
        super(name, displayName);
    }
}
