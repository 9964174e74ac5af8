// Stand-in for the platform's property collection: the fields of an entity type, by name.
package kd.bos.dataentity.metadata.clr;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Serializable {

    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public void add(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    public boolean containsKey(String name) {
        return properties.containsKey(name);
    }

    public IDataEntityProperty get(String name) {
        return properties.get(name);
    }

    public Collection<IDataEntityProperty> values() {
        return properties.values();
    }
}
