// Stand-in for the Kingdee Cosmic class of this name: bill numbers, one sequence per entity.
package kd.bos.servicehelper.coderule;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    /**
     * Bill and org are ignored, unlike Cosmic, which applies the entity's code rule to them.
     */
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        return Store.nextNumber(entity);
    }
}
