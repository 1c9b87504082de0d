// Stand-in for the Kingdee Cosmic class of this name: stores bills in the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static void save(DynamicObject[] bills) {
        Arrays.stream(bills).forEach(Store::save);
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }
}
