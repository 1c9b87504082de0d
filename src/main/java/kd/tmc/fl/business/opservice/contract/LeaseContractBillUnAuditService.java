/*
 * On unaudit of lease contracts that are not initialized, finds the fl_receiptbill records whose
 * sourcebillid is one of those contracts and removes them. Receipts are split by the status read
 * in one query: audited ones are unaudited and submitted ones are unsubmitted. Then every found
 * receipt id is deleted in one batch. Only the ID and isinit fields of each contract are needed.
 */
package kd.tmc.fl.business.opservice.contract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 租赁合同未生效反审核生成收单删除，主要是对 已提交 或 审核通过 的收单进行删除
 */
public class LeaseContractBillUnAuditService extends AbstractTmcBizOppService {

  public LeaseContractBillUnAuditService() {
  }

  @Override
  public List<String> getSelector() {
    // The selector returned holds only ID and isinit, the two fields process reads.
    super.getSelector();
    List<String> selector = new ArrayList<>();
    selector.add("ID");
    selector.add("isinit");
    return selector;
  }

  @Override
  public void process(DynamicObject[] dataEntities) throws KDException {
    // 初始化租赁合同不处理
    List<Object> ids = Arrays.stream(dataEntities)
            .filter(dyn -> !dyn.getBoolean("isinit"))
            .map(DataEntityBase::getPkValue)
            .collect(Collectors.toList());

    // If every contract is initialized, or none is passed, nothing is queried or changed.
    if (EmptyUtil.isEmpty(ids)) {
      return;
    }

    DynamicObjectCollection receiptBills = QueryServiceHelper.query("fl_receiptbill",
            "id,billstatus", new QFilter[]{new QFilter("sourcebillid", "in", ids)});
    //所有需删除的收单
    Object[] receiptIds = receiptBills.stream().map(v -> v.get("id")).toArray();
    //需要反审核的收单
    Object[] auditBills = receiptBills.stream().filter(
            v -> BillStatusEnum.isAudit(v.getString("billstatus"))).map(r -> r.get("id")).toArray();
    // Both status groups come from the single query above, so a receipt unaudited here is not
    // re-read and is not also unsubmitted.
    if (EmptyUtil.isNoEmpty(auditBills)) {
      TmcOperateServiceHelper.execOperate("unaudit",
              "fl_receiptbill", auditBills, OperateOption.create());
    }
    //需要撤销的收单
    Object[] submitBills = receiptBills.stream().filter(
            v -> BillStatusEnum.isSubmit(v.getString("billstatus"))).map(r -> r.get("id")).toArray();
    if (EmptyUtil.isNoEmpty(submitBills)) {
      TmcOperateServiceHelper.execOperate("unsubmit",
              "fl_receiptbill", submitBills, OperateOption.create());
    }
    // receiptIds covers all found receipts whatever their status, including ones that were neither
    // audited nor submitted.
    if (EmptyUtil.isNoEmpty(receiptIds)) {
      TmcOperateServiceHelper.execOperate("delete",
              "fl_receiptbill", receiptIds, OperateOption.create());
    }
  }
}
