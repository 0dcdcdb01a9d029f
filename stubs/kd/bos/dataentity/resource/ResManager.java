/*
 * Stand-in for the host platform's resource manager. There are no resource bundles here: the
 * text written in the code is the text shown.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Returns the given text; the key and project name a resource that this stand-in does not hold.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
