/*
 * Runs the push2repay operation of fl_rentpay_apply over the selected entities as one batch.
 * Before that, the selector widens the loaded fields to cover the loan, amount, interest and
 * status fields listed.
 */
package kd.tmc.fl.business.opservice.apply.rentpay;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @Description:  租金付款申请单推单租金付款单(批量)
 */
public class RentPayApplyBillPush2RentPayService extends AbstractTmcBizOppService {

  private static Log logger = LogFactory.getLog(RentPayApplyBillPush2RentPayService.class);

  public RentPayApplyBillPush2RentPayService() {}

  @Override
  public List<String> getSelector() {
    // Extends the base selector list instead of replacing it, so fields the base class loads stay
    // loaded.
    List<String> selector = super.getSelector();
    selector.add("id");
    selector.add("loans");
    selector.add("e_loanbill");
    selector.add("isratio");
    selector.add("isrelcash");
    selector.add("amount");
    selector.add("instamt");
    selector.add("totalamt");
    selector.add("e_repayamount");
    selector.add("e_ispayinst");
    selector.add("e_preintamt");
    selector.add("e_combineinst");
    selector.add("loancontractbill");
    selector.add("prerepaydate");
    selector.add("businessstatus");
    return selector;
  }

  @Override
  public void process(DynamicObject[] dataEntities) throws KDException {
    // All entities go to one execOperate call with a fresh default option; no field is read here.
    TmcOperateServiceHelper.execOperate("push2repay",
            "fl_rentpay_apply", dataEntities, OperateOption.create());
  }
}
