package kd.fi.bcm.common.exception;

/**
 * An error found while a rule script is analysed or run.
 */
public class ScriptAnalyzeException extends RuntimeException {

    public ScriptAnalyzeException(String message) {
        super(message);
    }
}
