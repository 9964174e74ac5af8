// Stand-in for the platform's reference (base data) field property: it holds the referenced row's id.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    private final String refEntity;

    public BasedataProp(String name, String displayName, String refEntity) {
        super(name, displayName);
        this.refEntity = refEntity;
    }

    public String getRefEntity() {
        return refEntity;
    }
}
