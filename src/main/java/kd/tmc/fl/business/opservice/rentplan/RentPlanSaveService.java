/*
 * Runs after a rent plan is saved. It loads the rent-plan entry fields, writes each saved plan
 * back into the receipt plans through the helper, and saves every object the helper returns in one
 * call.
 */
package kd.tmc.fl.business.opservice.rentplan;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.helper.PayPlanUpdateHelper;

/**
 * @Description: 租金收款计划保存后业务处理 
 */
public class RentPlanSaveService extends AbstractTmcBizOppService {

	@Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("entry_rentplan");
        selector.add("paydate");
        selector.add("totalamt");
        selector.add("contractstatus");
        selector.add("payacct");
        selector.add("principal");
        selector.add("intamt");
        selector.add("startrevdate");
        selector.add("endrevdate");
        selector.add("notes");
        selector.add("amount");
        selector.add("startinterestrate");
        return selector;
    }

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> waiteUpdateReceipt = new ArrayList<>();
        // 回写回款单的租金计划
		for (DynamicObject rentPlan : dataEntities) {
            // Null is passed as the receipt bill, so the helper works from the plan alone. The
            // objects it returns are collected for a single batch save rather than saved once per
            // plan.
            waiteUpdateReceipt.addAll(PayPlanUpdateHelper.updateReceiptPlan(rentPlan, null));
		}
		// When nothing was collected, the save call is skipped.
		if (EmptyUtil.isNoEmpty(waiteUpdateReceipt)) {
		    SaveServiceHelper.save(waiteUpdateReceipt.toArray(new DynamicObject[0]));
        }
	}

}
