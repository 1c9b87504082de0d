// Stand-in for the Kingdee Cosmic class of this name: ids from the store's one id sequence.
package kd.bos.db;

import host.Store;

public class DB {
    public static long[] genLongIds(String table, int count) {
        return Store.genIds(count);
    }
}
