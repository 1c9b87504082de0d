/*
 * Adds error messages to contracts that already have dependent bills. All fl_receiptbill records
 * whose sourcebillid is one of the contract ids come back in one query and are grouped by
 * contract. Each contract then gets an fl_leasefeeshare check, followed by a labelled block that
 * scans its receipt bills up to three times: first for one not marked isinit, then for a rent pay
 * bill with isinit 0 that references one, then for an interest bill with isinit 0 sourced from
 * one.
 */
package kd.tmc.fl.business.validate.contractbill.init;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

public class LeaseContractInitUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("datasource");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Primary keys are cast to Long, so contract ids must be Long; the set removes duplicates
        // before the IN filter.
        Set<Long> initIds = Arrays.stream(dataEntities).map(dyn -> (Long) dyn.getDataEntity().getPkValue()).collect(Collectors.toSet());
        DynamicObjectCollection allLoanBills = QueryServiceHelper.query("fl_receiptbill", "id,isinit,sourcebillid", new QFilter[]{new QFilter("sourcebillid", "in", initIds)});
        // 按合同分组
        Map<Long, List<DynamicObject>> loanBillMap = allLoanBills.stream().collect(Collectors.groupingBy(l -> l.getLong("sourcebillid")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject initBill = dataEntity.getDataEntity();
            Long initId = (Long)initBill.getPkValue();
            // A contract with no receipt bills gets an empty list, so all three scans end at once
            // and only the fee-share check can fail it.
            List<DynamicObject> loanBills = loanBillMap.getOrDefault(initId, Collections.emptyList());
            // One exists query per contract; this error is independent, so a contract can get it
            // plus one scan error.
            boolean isExistShareBill = QueryServiceHelper.exists("fl_leasefeeshare", new QFilter[]{new QFilter("conbillno", "=", initId)});
            if (isExistShareBill) {
                this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseContractInitUnAuditValidator_3.loadKDString());
            }
            // 依次检查：放款单是否均为期初、是否存在非期初租金支付单、是否存在非期初利息单，命中第一项即报错
            Iterator<DynamicObject> iterator = loanBills.iterator();
            boolean hasRentPayBill;
            DynamicObject loanBill;
            // Every exit leaves through break checkLoanBills, so each contract gets at most one of
            // the three scan errors.
            checkLoanBills:
            {
                do {
                    if (!iterator.hasNext()) {
                        // Reached only when every receipt bill is marked isinit, so the iterator
                        // restarts for the rent pay scan.
                        iterator = loanBills.iterator();

                        do {
                            if (!iterator.hasNext()) {
                                iterator = loanBills.iterator();
                                boolean hasInterestBill;

                                do {
                                    if (!iterator.hasNext()) {
                                        break checkLoanBills;
                                    }

                                    loanBill = iterator.next();
                                    hasInterestBill = TmcDataServiceHelper.exists("cfm_interestbill", new QFilter("sourcebillid", "=", loanBill.get("id")).and("isinit", "=", "0").toArray());
                                } while(!hasInterestBill);

                                this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseContractInitUnAuditValidator_2.loadKDString());
                                break checkLoanBills;
                            }

                            loanBill = iterator.next();
                            // With receipt bills 11 and 12, if 11 already has a rent pay bill with
                            // isinit 0, the scan stops at 11, error _1 is added and the interest
                            // scan never runs.
                            hasRentPayBill = TmcDataServiceHelper.exists("fl_rentpaybill", new QFilter("loans.e_loanbill", "=", loanBill.get("id")).and("isinit", "=", "0").toArray());
                        } while(!hasRentPayBill);

                        this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseContractInitUnAuditValidator_1.loadKDString());
                        break checkLoanBills;
                    }

                    loanBill = iterator.next();
                } while(loanBill.getBoolean("isinit"));

                // Reached when the first scan finds a receipt bill whose isinit is false.
                this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseContractInitUnAuditValidator_0.loadKDString());
            }
        }
    }
}
