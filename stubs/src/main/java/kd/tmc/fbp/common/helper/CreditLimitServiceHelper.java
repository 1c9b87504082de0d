// Stand-in for the Kingdee Cosmic treasury class of this name: credit-limit use records (cfm_creditlimituse) in the store.
package kd.tmc.fbp.common.helper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CreditLimitServiceHelper {
    /** Removes the bill's occupy records. */
    public static void cancelCreditLimit(DynamicObject bill, String entity, boolean isUpdate) {
        Store.query("cfm_creditlimituse", new QFilter("billid", "=", bill.getPkValue()).and("usetype", "=", "occupy").toArray())
                .forEach(use -> Store.delete("cfm_creditlimituse", use.getPkValue()));
    }
}
