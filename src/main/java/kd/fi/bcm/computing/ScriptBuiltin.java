package kd.fi.bcm.computing;

import java.util.Map;

/**
 * The running rule's built-in values.
 */
public class ScriptBuiltin {

    private final Map<String, Object> args;

    public ScriptBuiltin(Map<String, Object> args) {
        this.args = args;
    }

    /**
     * The rule's arguments, such as executeType and paperTemplateNumber.
     */
    public Map<String, Object> getArgs() {
        return args;
    }
}
