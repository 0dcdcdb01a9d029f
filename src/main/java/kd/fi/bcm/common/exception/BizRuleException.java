/*
 * Unchecked business-rule error, built from a plain message or from an error code's message filled
 * in by String.format.
 */
package kd.fi.bcm.common.exception;

import kd.fi.bcm.common.FiBcmErrorCode;

/**
 * An error of a business rule.
 */
public class BizRuleException extends RuntimeException {

    public BizRuleException(String message) {
        super(message);
    }

    public BizRuleException(FiBcmErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
    }
}
