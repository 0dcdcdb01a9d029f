/*
 * Base of the script objects that carry a member or dimension number, with the outline supplied by
 * subclasses. When a script reads the undefined property number it gets the number; other names go
 * to ScriptObject's default handling, and toString gives the number.
 */
package kd.fi.bcm.computing;

import kd.bos.script.ScriptObject;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * Base of the script-facing dimensions and members: a number within the running rule's outline.
 */
public abstract class ScriptNode implements ScriptObject {

    protected String number;

    public ScriptNode(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public abstract IOutline getOutline();

    @Override
    public Object __getUndefinedProperty(String propertyName) {
        if ("number".equals(propertyName)) {
            return number;
        }
        return ScriptObject.super.__getUndefinedProperty(propertyName);
    }

    @Override
    public String toString() {
        return number;
    }
}
