/* Stand-in for the host platform (not the real one): what a validator knows of its operation. */
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {

    private final MainEntityType billEntityType;

    public ValidateContext(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }
}
