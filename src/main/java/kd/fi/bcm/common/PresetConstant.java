package kd.fi.bcm.common;

/**
 * Numbers of the preset dimensions.
 */
public class PresetConstant {

    public static final String ENTITY_DIM = "Entity";

    /**
     * The internal-company dimension; its root member has the same number.
     */
    public static final String INTERNALCOMPANY_DIM = "InternalCompany";

    public static final String SCENE_DIM = "Scenario";

    public static final String FY_DIM = "Year";

    public static final String PERIOD_DIM = "Period";
}
