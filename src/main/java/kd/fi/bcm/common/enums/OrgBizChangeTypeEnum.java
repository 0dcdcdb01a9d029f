/*
 * Maps a stored organisation business-change value to its type and to the code that scripts use.
 */
package kd.fi.bcm.common.enums;

/**
 * Business-change types of an organisation, by stored value, with their script codes.
 */
public enum OrgBizChangeTypeEnum {

    NEW("1", "New"),
    CHANGE("2", "Change"),
    DISPOSE("3", "Dispose");

    private final String value;
    private final String code;

    OrgBizChangeTypeEnum(String value, String code) {
        this.value = value;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Linear search by stored value; an unknown or null value throws IllegalArgumentException
     * carrying that value, never returns null.
     */
    public static OrgBizChangeTypeEnum getEnumByValue(String value) {
        for (OrgBizChangeTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
