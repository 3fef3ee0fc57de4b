/* Stand-in for the host platform (not the real one): a property of an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    LocaleString getDisplayName();
}
