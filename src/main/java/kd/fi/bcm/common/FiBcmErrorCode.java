/*
 * Turns a rule-engine error code into a localized message template; create chooses the template
 * per code, and getMessage hands it back with its %1$s and %2$s placeholders still unfilled.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * An error code of the rule engine and its message, which takes the code's arguments.
 */
public class FiBcmErrorCode {

    private final String message;

    private FiBcmErrorCode(String message) {
        this.message = message;
    }

    public static FiBcmErrorCode create(String code) {
        switch (code) {
            case "fi.bcm.paramOverLimit":
                return new FiBcmErrorCode(ResManager.loadKDString("%1$s函数的参数个数不能多于%2$s个。", "FiBcmErrorCode_0", "fi-bcm-computing"));
            case "fi.bcm.paramLessLimit":
                return new FiBcmErrorCode(ResManager.loadKDString("%1$s函数的参数个数不能少于%2$s个。", "FiBcmErrorCode_1", "fi-bcm-computing"));
            // Any code other than the two limit codes gets the generic parameter message, which
            // has no placeholders.
            default:
                return new FiBcmErrorCode(ResManager.loadKDString("函数参数错误，请检查参数个数与类型。", "FiBcmErrorCode_2", "fi-bcm-computing"));
        }
    }

    public String getMessage() {
        return message;
    }
}
