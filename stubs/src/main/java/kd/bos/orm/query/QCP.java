// Stand-in for the Kingdee Cosmic class of this name: the names of the compares.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_than = ">";
}
