// Stand-in for the platform's multi-reference field property: child rows whose "fbasedataid"
// references a row of the target entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {

    private final String refEntity;

    public MulBasedataProp(String name, String displayName, DynamicObjectType itemType, String refEntity) {
        super(name, displayName, itemType);
        this.refEntity = refEntity;
    }

    public String getRefEntity() {
        return refEntity;
    }
}
