/*
 * Undoes plan write-backs when a rent payable bill is unaudited. It loads the amount, date and
 * loan-link fields. It then sets the contract rent pay plan back to the unexecuted status and
 * updates the receipt pay plan with the flag "0". Both helper calls take the whole batch at once.
 */
package kd.tmc.fl.business.opservice.rentpay;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fl.business.helper.PayPlanUpdateHelper;
import kd.tmc.fl.common.enums.ExecuteStatusEnum;

/**
 * @Description: 承租应付单反审核业务处理 
 */
public class RentPayBillUnAuditService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector(){
	    List<String> selector = super.getSelector();
	    selector.add("amount");   
	    selector.add("totalamt");
	    selector.add("bizdate");
	    selector.add("loans");
	    selector.add("e_loanbill");
	    return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
        PayPlanUpdateHelper.updateContractRentPayPlan(dataEntities, ExecuteStatusEnum.UNEXECUTE.getValue());
        PayPlanUpdateHelper.updateReceiptPayPlan(dataEntities, "0");
	}

}
