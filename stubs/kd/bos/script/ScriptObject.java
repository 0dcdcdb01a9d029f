/*
 * Stand-in for the host platform's script engine hook interface: an object bound into a rule
 * script that answers the names it does not declare itself.
 */
package kd.bos.script;

/**
 * Hook of script-facing objects. The script engine routes a read of an unknown property here.
 */
public interface ScriptObject {

    /**
     * Answers an unknown property name. The default knows no names and refuses every one.
     */
    default Object __getUndefinedProperty(String propertyName) {
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", getClass().getSimpleName(), propertyName));
    }
}
