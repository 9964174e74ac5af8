// Stand-in for the platform's main entity type: an entity's type as the metadata files declare it.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    private String inheritPath = "";

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * The entity's fields by name, without its primary key and entries; a new map on each call.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties().values()) {
            if (!"id".equals(property.getName()) && !(property instanceof EntryProp)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }
}
