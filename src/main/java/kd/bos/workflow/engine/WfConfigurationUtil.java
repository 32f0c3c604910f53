/*
 * Reads the one switch the facades check before they do any workflow work.
 */
package kd.bos.workflow.engine;

public class WfConfigurationUtil {

    /**
     * Whether workflow runs here: the system property "wf.canRunWorkflow", on when it is not set.
     */
    public static boolean canRunWorkflow() {
        // Boolean.parseBoolean turns workflow on only for "true" in any case; "false", "yes" or an
        // empty value all turn it off, so "yes" gives false.
        return Boolean.parseBoolean(System.getProperty("wf.canRunWorkflow", "true"));
    }
}
