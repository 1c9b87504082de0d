/*
 * Handles submit of a receipt bill. It adds the contract link, repayment fields and interest-entry
 * columns to the loaded fields. Then, for each submitted bill, it finds the bill's loan contract
 * and updates that contract's receipt plan from the bill. Contracts are loaded once for the whole
 * batch before the loop, so each bill needs only a map lookup by primary key.
 */
package kd.tmc.fl.business.opservice.receipt;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.helper.PayPlanUpdateHelper;

public class ReceiptBillSubmitService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
        selector.add("loancontractbill");
		selector.add("createtime");
		selector.add("exrepaymentdate");
		selector.add("exdrawamount");
		selector.add("erepayamount");
		selector.add("enotrepayamount");
		selector.add("repaystate");
		selector.add("repayaccount");
        selector.add("repaymentdesc");
		selector.add("interest_entry");
        selector.add("intway");
        selector.add("interestseq");
        selector.add("intstartdate");
        selector.add("intenddate");
        selector.add("interesdate");
        selector.add("interestcalamount");
        selector.add("intstate");
        selector.add("instdescription");
        selector.add("intaccount");
        //初始化单据
        selector.add("isinit");
        return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
        // 加载关联合同
        Map<Object, DynamicObject> contractMap = PayPlanUpdateHelper.loadContracts(dataEntities);
		for (DynamicObject receiptBill : dataEntities) {
            // The contract map is keyed by the contract's primary key. A bill whose contract is
            // not in the map gets no match and is skipped at the check below.
            Object contractBillId = receiptBill.getDynamicObject("loancontractbill").getPkValue();
            DynamicObject contract = contractMap.get(contractBillId);
            if (EmptyUtil.isNoEmpty(contract)) {
                // 更新合同收款计划
                PayPlanUpdateHelper.updateReceiptPlan(contract, receiptBill);
            }
		}
	}
	
}
