/* Stand-in for the host platform (not the real one): a property with its display name, its key until one is set. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private LocaleString displayName;

    public DynamicProperty(String name) {
        this.displayName = new LocaleString(name);
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = new LocaleString(displayName);
    }
}
