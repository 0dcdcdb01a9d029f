package kd.fi.bcm.common.enums;

/**
 * Group type of an extended data model: equity working papers or the others.
 */
public enum ExtendDimGroupType {

    COMMON("1"),
    EQUITY("2");

    private final String index;

    ExtendDimGroupType(String index) {
        this.index = index;
    }

    /**
     * The type stored as this index, or null.
     */
    public static ExtendDimGroupType getEnumByIndex(String index) {
        for (ExtendDimGroupType value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }
}
