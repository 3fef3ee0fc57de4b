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

    /** A field of this type, or else of one of its entry types. */
    public IDataEntityProperty findProperty(String propName) {
        if (properties.containsKey(propName)) {
            return properties.get(propName);
        }
        for (DynamicObjectType entryType : entryTypes.values()) {
            IDataEntityProperty property = entryType.findProperty(propName);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    public DynamicProperty addProperty(String propName) {
        return (DynamicProperty) properties.computeIfAbsent(propName, DynamicProperty::new);
    }

    public DynamicObjectType getEntryType(String entryName) {
        addProperty(entryName);
        return entryTypes.computeIfAbsent(entryName, DynamicObjectType::new);
    }
}
