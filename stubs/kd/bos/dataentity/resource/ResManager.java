// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.dataentity.resource;

/**
 * No resource bundles ship, so each text is the default-language text it is given.
 */
public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
