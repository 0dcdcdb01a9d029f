package kd.fi.bcm.common.enums.rule;

/**
 * Execute types of a business rule that the script objects tell apart.
 */
public enum BizRuleExecuteTypeEnum {

    EQUITY_ONLY
}
