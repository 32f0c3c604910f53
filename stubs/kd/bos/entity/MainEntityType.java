// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.entity;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    /**
     * The entity number.
     */
    public String getName() {
        return name;
    }
}
