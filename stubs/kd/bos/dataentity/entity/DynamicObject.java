// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * The data of one object of an entity: values by property name, its primary key under "id".
 */
public class DynamicObject {

    private final MainEntityType dataEntityType;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }
}
