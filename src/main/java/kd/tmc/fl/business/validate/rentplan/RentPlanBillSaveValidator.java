/*
 * Checks rent payment plan bills when they are saved, adding error messages to each failing bill
 * instead of throwing. For each bill, validate first checks the contract status; only if that
 * passes does it run the row checks in validateMustInput and the principal-total check in
 * validatePrincipal. validateMustInput queries the authorised pay accounts once per bill through
 * loadAuthAcct, then runs each entry row through the date, amount, interest, account and
 * execution-order checks. Each row's messages are joined into one error that names the row.
 */
package kd.tmc.fl.business.validate.rentplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.helper.PayPlanUpdateHelper;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;
import kd.tmc.fl.common.enums.ExecuteStatusEnum;

/**
 * @description: 租金支付计划单保存校验器
 * 
 */
public class RentPlanBillSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list with the header and entry fields that the checks below read.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("amount");
        selector.add("contract");
        selector.add("org");
        selector.add("contractstatus");
        selector.add("startinterestrate");
        selector.add("entry_rentplan");
        selector.add("principal");
        selector.add("intamt");
        selector.add("startrevdate");
        selector.add("endrevdate");
        selector.add("rentamt");
        selector.add("taxamt");
        selector.add("excludetaxamt");
        selector.add("paydate");
        selector.add("currency");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Each bill is checked on its own, so one failing bill does not stop the checks on the
        // others.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            //合同状态为D时，不允许保存
            if (validateContractStatus(extendedDataEntity)) {
                // validatePrincipal runs even when validateMustInput returns early. An empty entry
                // list can therefore also fail the principal check whenever the header amount is
                // not zero.
                validateMustInput(extendedDataEntity);
                validatePrincipal(extendedDataEntity);
            }
        }

    }
    
    private void validateMustInput(ExtendedDataEntity data) {
        DynamicObject rentPlan = data.getDataEntity();
        String contract = rentPlan.getString("contract");
        // The contract is required only for the "saveplan" operation key; other operation keys
        // skip this check and go on to the rows.
        if (EmptyUtil.isEmpty(contract) && getOperateKey().equals("saveplan")) {
            addErrorMessage(data, FlBusinessResourceEnum.RentPlanBillSaveValidator_0.loadKDString());
            return ;
        }
        
        DynamicObjectCollection entry = rentPlan.getDynamicObjectCollection("entry_rentplan");
        if (EmptyUtil.isEmpty(entry)) {
            addErrorMessage(data, FlBusinessResourceEnum.RentPlanBillSaveValidator_1.loadKDString());
            return;
        }
        
        // The query runs once for the whole bill, so the per-row account check is a list lookup
        // rather than a query per row.
        List<Object> authAccts = loadAuthAcct(rentPlan);
        //逐行校验日期、金额、利息、付款账户及执行顺序
        int len = entry.size();
        for (int rowIndex = 0; rowIndex < len; rowIndex++) {
            // The empty delimiter joins a row's messages directly. A row is reported only if at
            // least one check added text, and its number is 1-based, so index 0 appears as row 1.
            StringJoiner errorMsg = new StringJoiner("");
            
            validateDateInfo(rentPlan, entry, errorMsg, rowIndex);
            
            validatePayAmt(entry.get(rowIndex), errorMsg);
            
            validateInst(data, entry.get(rowIndex), errorMsg);
            
            validatePayAcct(authAccts, rentPlan, entry.get(rowIndex), errorMsg);
            
            validateOrder(entry, errorMsg, rowIndex);
            
            if (errorMsg.length() > 0) {
                addErrorMessage(data, FlBusinessResourceEnum.RentPlanBillSaveValidator_12.loadKDString(rowIndex + 1, errorMsg.toString()));
            }
        }
        
    }
    
    /**
     * Each missing date adds its own message. Dates that are present must fall inside the range
     * tested by PayPlanUpdateHelper.isNotBetweenDate and be ordered against the previous row.
     */
    private void validateDateInfo(DynamicObject rentPlan, DynamicObjectCollection entry, StringJoiner errorMsg, int rowIndex) {
        DynamicObject plan = entry.get(rowIndex);
        Date payDate = plan.getDate("paydate");
        if (null == payDate) {
            errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_19.loadKDString());
        }
        Date startRevDate = plan.getDate("startrevdate");
        if (null == startRevDate) {
            errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_20.loadKDString());
        } else {
            if (PayPlanUpdateHelper.isNotBetweenDate(rentPlan, startRevDate)) {
                errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_4.loadKDString());
            }
        }
        Date endRevDate = plan.getDate("endrevdate");
        if (null == endRevDate) {
            errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_21.loadKDString());
        } else {
            if (PayPlanUpdateHelper.isNotBetweenDate(rentPlan, endRevDate)) {
                errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_5.loadKDString());
            }
        }
        // The end date must be strictly later than the start date; equal dates fail because
        // compareTo returns 0.
        if (null != startRevDate && null != endRevDate) {
            if (endRevDate.compareTo(startRevDate) <= 0) {
                errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_8.loadKDString());
            }
        } 
        // Only the directly preceding row is compared, and row 0 has none. Across the whole entry
        // this chains into strictly increasing start and pay dates, where the same day as the row
        // before fails.
        if (rowIndex > 0) {
            //本行计划的起息日需晚于上一行计划的止息日
            Date lastEndRevDate = entry.get(rowIndex - 1).getDate("endrevdate");
            if (null != startRevDate && null != lastEndRevDate) {
                if (startRevDate.compareTo(lastEndRevDate) <= 0) {
                    errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_9.loadKDString());
                }
            }
            
            Date lastPayDate = entry.get(rowIndex - 1).getDate("paydate");
            if (null != payDate && null != lastPayDate) {
                if (payDate.compareTo(lastPayDate) <= 0) {
                    errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_17.loadKDString());
                }
            }
        }
    }
    
    /**
     * compareTo ignores scale, so 100.00 and 100 count as equal. For example, principal 900 and
     * interest 100 need a rent of exactly 1000.
     */
    private void validatePayAmt(DynamicObject plan, StringJoiner errorMsg) {
        BigDecimal rentAmt = plan.getBigDecimal("rentamt");
        BigDecimal principal = plan.getBigDecimal("principal");
        BigDecimal intAmt = plan.getBigDecimal("intamt");
        if (rentAmt.compareTo(principal.add(intAmt)) != 0) {
            errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_10.loadKDString());
        }
        BigDecimal taxAmt = plan.getBigDecimal("taxamt");
        BigDecimal excludeTaxAmt = plan.getBigDecimal("excludetaxamt");
        // Interest must split exactly into tax and the amount excluding tax, for example 100 = 6 +
        // 94.
        if (intAmt.compareTo(taxAmt.add(excludeTaxAmt)) != 0) {
            errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_11.loadKDString());
        }
    }
    
    /**
     * A missing account adds one message and skips the other account checks. Otherwise all four
     * checks run, so one row can collect several account messages.
     */
    private void validatePayAcct(List<Object> authAccts, DynamicObject rentPlan, DynamicObject plan, StringJoiner errorMsg) {
        DynamicObject payAcct = plan.getDynamicObject("payacct");
        DynamicObject currency = rentPlan.getDynamicObject("currency");
        if (null == plan.getDynamicObject("payacct")) {
            errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_22.loadKDString());
        } else {
            if (null != currency) {
                // The account's multi-value currency list is matched by primary key against the
                // header currency. If the header has no currency, this check is skipped.
                boolean noneMatch = payAcct.getDynamicObjectCollection("currency").stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).noneMatch(v -> v.equals(currency.getPkValue()));
                if (noneMatch) {
                    errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_23.loadKDString());
                }
            }
            // authAccts holds only the ids that loadAuthAcct's org filter returned, so an account
            // outside that filter fails here.
            if (!authAccts.contains(payAcct.getPkValue())) {
                errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_13.loadKDString());
            }
            String acctStatus = payAcct.getString("acctstatus");
            if (StringUtils.equals(acctStatus, "closed")) {
                errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_14.loadKDString());
            }
            String acctClassify = payAcct.getString("acctclassify");
            // Only accounts whose classify value is exactly "B" pass.
            if (!StringUtils.equals("B", acctClassify)) {
                errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_15.loadKDString());
            }
        }
    }
    
    /**
     * Flags a row that ExecuteStatusEnum reports as unexecuted when the next row is reported as
     * executed. The last row has no next row and is never flagged.
     */
    private void validateOrder(DynamicObjectCollection entry, StringJoiner errorMsg, int rowIndex) {
        DynamicObject currPlan = entry.get(rowIndex);
        String currPlanStatus = currPlan.getString("executestatus");
        if (ExecuteStatusEnum.isUnExecuted(currPlanStatus) && entry.size() - 1> rowIndex) {
            DynamicObject nextPlan = entry.get(rowIndex + 1);
            String nextPlanStatus = nextPlan.getString("executestatus");
            if (ExecuteStatusEnum.isExecuted(nextPlanStatus)) {
                errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_16.loadKDString());
            }
        }
    }
    
    /**
     * The header rate and the row interest must be both present or both empty, as EmptyUtil judges
     * them. The same header rate is compared against every row.
     */
    private void validateInst(ExtendedDataEntity data, DynamicObject plan, StringJoiner errorMsg) {
        DynamicObject rentPlan = data.getDataEntity();
        BigDecimal rate = rentPlan.getBigDecimal("startinterestrate");
        BigDecimal instAmt = plan.getBigDecimal("intamt");
        if (EmptyUtil.isNoEmpty(rate) && EmptyUtil.isEmpty(instAmt)) {
            errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_6.loadKDString());
        } else if (EmptyUtil.isEmpty(rate) && EmptyUtil.isNoEmpty(instAmt)) {
            errorMsg.add(FlBusinessResourceEnum.RentPlanBillSaveValidator_7.loadKDString());
        }
    }
    
    /**
     * Principals that EmptyUtil treats as empty are left out of the sum. For example, rows of 600
     * and 400 pass against an amount of 1000, regardless of scale.
     */
    private void validatePrincipal(ExtendedDataEntity data) {
        DynamicObjectCollection rentPlans = data.getDataEntity().getDynamicObjectCollection("entry_rentplan");
        if (null != rentPlans) {
            BigDecimal principal = rentPlans.stream().map(v -> v.getBigDecimal("principal")).filter(EmptyUtil::isNoEmpty).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (principal.compareTo(data.getDataEntity().getBigDecimal("amount")) != 0) {
                addErrorMessage(data, FlBusinessResourceEnum.RentPlanBillSaveValidator_2.loadKDString());
            }
        }
    }
    
    /**
     * Returning false makes validate skip every other check for this bill, so the status error is
     * the only one reported.
     */
    private boolean validateContractStatus(ExtendedDataEntity data) {
        String contractStatus = data.getDataEntity().getString("contractstatus");
        if (StringUtils.equals(contractStatus, "D")) {
            addErrorMessage(data, FlBusinessResourceEnum.RentPlanBillSaveValidator_18.loadKDString());
            return false;
        }
        return true;
    }
    
    /**
     * Collects the primary keys of all non-empty row pay accounts. If there are none, an empty
     * list is returned without running a query.
     */
    private List<Object> loadAuthAcct(DynamicObject rentPlan) {
        DynamicObjectCollection plans = rentPlan.getDynamicObjectCollection("entry_rentplan");
        Object[] acctIds = plans.stream().map(v -> v.getDynamicObject("payacct")).filter(EmptyUtil::isNoEmpty).map(DataEntityBase::getPkValue).toArray();
        if (EmptyUtil.isEmpty(acctIds)) {
            return new ArrayList<>();
        }
        DynamicObject org = rentPlan.getDynamicObject("org");
        QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));
        // The org's bank-account filter is narrowed to the accounts used in the rows, so the
        // result holds only ids that satisfy both conditions.
        filter.and("id", "in", acctIds);
        DynamicObjectCollection bankAccts = QueryServiceHelper.query("bd_accountbanks", "id", filter.toArray());
        if (EmptyUtil.isEmpty(bankAccts)) {
            return new ArrayList<>();
        }
        // The list holds the id field of each returned row; validatePayAcct matches these against
        // each account's primary key using contains.
        return bankAccts.stream().map(v -> v.get("id")).collect(Collectors.toList());
    }
    
}
