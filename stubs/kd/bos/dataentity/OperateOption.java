// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.dataentity;

import java.util.Map;
import java.util.TreeMap;

/**
 * The variables of one operation. Names are matched without regard to letter case.
 */
public class OperateOption {

    private final Map<String, String> variables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Map<String, String> getVariables() {
        return variables;
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.containsKey(name) ? variables.get(name) : defaultValue;
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }
}
