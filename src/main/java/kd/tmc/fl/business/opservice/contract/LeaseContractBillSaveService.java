/*
 * On save, recomputes each lease contract's total, paid and unpaid rent from its rent plan entries
 * and writes them back onto the contract. getSelector adds the header and entry fields that
 * process reads and sets, so they are loaded before process runs.
 */
package kd.tmc.fl.business.opservice.contract;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.common.enums.ExecuteStatusEnum;

/**
 * @Description:    保存操作，对租赁合同总租金、已付租金及未付租金进行汇总计算
 */
public class LeaseContractBillSaveService extends AbstractTmcBizOppService {


  public LeaseContractBillSaveService() {}

  @Override
  public List<String> getSelector() {
    List<String> selector = super.getSelector();
    selector.add("entry_rentplan");
    selector.add("amount");
    selector.add("rentamt");
    selector.add("totalamt");
    selector.add("payedrent");
    selector.add("unpayedrent");
    selector.add("executestatus");
    return selector;
  }

  @Override
  public void process(DynamicObject[] dataEntities) throws KDException {
    for(DynamicObject contract : dataEntities) {
      DynamicObjectCollection rentPlans = contract.getDynamicObjectCollection("entry_rentplan");
      //总租金
      BigDecimal totalAmt = contract.getBigDecimal("amount");

      //已付租金
      BigDecimal payedRent = BigDecimal.ZERO;

      // With no rent plan entries, the total stays the header amount and paid rent stays zero, so
      // unpaid rent equals that amount.
      if (EmptyUtil.isNoEmpty(rentPlans)) {
        //正常情况下租金明细直接累加即可
        BigDecimal rentAmt = rentPlans.stream().map(r -> r.getBigDecimal("rentamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        totalAmt = EmptyUtil.isNoEmpty(rentAmt) ? rentAmt : totalAmt;
        //已付租金
        payedRent = rentPlans.stream().filter(v -> ExecuteStatusEnum.isExecuted(v.getString("executestatus")))
                .map(r -> r.getBigDecimal("rentamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
      }

      // Unpaid rent is the total minus the executed entries, e.g. entries of 100 (executed) and
      // 200 (not) give total 300, paid 100, unpaid 200.
      contract.set("totalamt", totalAmt);
      //未付租金
      contract.set("unpayedrent", totalAmt.subtract(payedRent));
      contract.set("payedrent", payedRent);
    }

  }

}
