// Stand-in for the Kingdee Cosmic class of this name: the type of a bill, named by the entity's number.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return "t_" + name;
    }

    public String getMainOrg() {
        return "org";
    }
}
