/* Stand-in for the host platform (not the real one): how a material's units convert, as stored in "unitconvertdir". */
package kd.bd.sbd.enums;

public enum UnitConvertDirEnum {
    /** the main (inventory) unit converts to the second unit */
    UINV_U2ND("A"),
    /** the second unit converts to the main unit */
    U2ND_UINV("B"),
    /** both directions */
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
