package kd.fi.bcm.common.enums;

/**
 * The dimensions that set a rule's context.
 */
public enum DimTypesEnum {

    ENTITY("Entity"),
    YEAR("Year"),
    PERIOD("Period"),
    SCENARIO("Scenario");

    private final String number;

    DimTypesEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
