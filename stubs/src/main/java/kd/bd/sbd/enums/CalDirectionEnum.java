/* Stand-in for the host platform (not the real one): how shelf-life dates are computed, as stored in "caldirection". */
package kd.bd.sbd.enums;

public enum CalDirectionEnum {
    /** both dates are entered */
    CALNONE("0"),
    /** either date is computed from the other */
    CALBOTH("1"),
    /** the expiry date is computed from the production date */
    CALENDDATE("2"),
    /** the production date is computed from the expiry date */
    CALSTARTDATE("3");

    private final String value;

    CalDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
