package kd.fi.bcm.common.enums;

/**
 * The store entity that holds the members of a dimension.
 */
public enum DimEntityNumEnum {

    ENTITY("Entity", "bcm_entitymembertree"),
    INTERNALCOMPANY("InternalCompany", "bcm_icmembertree"),
    SCENARIO("Scenario", "bcm_scenemembertree"),
    YEAR("Year", "bcm_fymembertree"),
    PERIOD("Period", "bcm_periodmembertree"),
    ACCOUNT("Account", "bcm_accountmembertree"),
    AUDITTRAIL("AuditTrail", "bcm_audittrialmembertree");

    private final String number;
    private final String entityNum;

    DimEntityNumEnum(String number, String entityNum) {
        this.number = number;
        this.entityNum = entityNum;
    }

    public String getNumber() {
        return number;
    }

    public String getEntityNum() {
        return entityNum;
    }

    /**
     * The member entity of a dimension number; other dimensions keep theirs in the user-defined one.
     */
    public static String getEntityNumByNumber(String dimNumber) {
        for (DimEntityNumEnum value : values()) {
            if (value.number.equals(dimNumber)) {
                return value.entityNum;
            }
        }
        return "bcm_userdefinedmembertree";
    }
}
