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
    List<String> sic = super.getSelector();
    sic.add("id");
    sic.add("loans");
    sic.add("e_loanbill");
    sic.add("isratio");
    sic.add("isrelcash");
    sic.add("amount");
    sic.add("instamt");
    sic.add("totalamt");
    sic.add("e_repayamount");
    sic.add("e_ispayinst");
    sic.add("e_preintamt");
    sic.add("e_combineinst");
    sic.add("loancontractbill");
    sic.add("prerepaydate");
    sic.add("businessstatus");
    return sic;
  }

  @Override
  public void process(DynamicObject[] dataEntities) throws KDException {
    TmcOperateServiceHelper.execOperate("push2repay",
            "fl_rentpay_apply", dataEntities, OperateOption.create());
  }
}
