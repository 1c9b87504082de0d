// Stand-in for the Kingdee Cosmic class of this name: the base of data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
