/* Stand-in for the host platform (not the real one): an entity or entry type, learnt from the records it holds. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public IDataEntityProperty findProperty(String propName) {
        return properties.get(propName);
    }

    public DynamicProperty addProperty(String propName) {
        return (DynamicProperty) properties.computeIfAbsent(propName, DynamicProperty::new);
    }

    public DynamicObjectType getEntryType(String entryName) {
        addProperty(entryName);
        return entryTypes.computeIfAbsent(entryName, DynamicObjectType::new);
    }
}
