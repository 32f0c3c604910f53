/*
 * A text check shared by workflow code.
 */
package kd.bos.workflow.engine;

public class WfUtils {

    /**
     * True for null or text that is empty once trimmed.
     */
    public static boolean isEmpty(String text) {
        // The value is trimmed first, so "  " counts as empty, the same as null.
        return text == null || text.trim().isEmpty();
    }
}
