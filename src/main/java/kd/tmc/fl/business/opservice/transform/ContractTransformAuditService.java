/*
 * Runs when lease transform bills are audited. It copies each bill's leasehold fields, header
 * fields and rent plan onto the lease contract the bill references, and saves those contracts. It
 * then reloads the contracts from storage and passes each one to PayPlanUpdateHelper, saving the
 * receipt plan records it returns. getSelector makes the framework load every field the copy
 * reads, so the entities handed to process carry them. copyValue is the single copying routine,
 * shared by header fields and plan rows.
 */
package kd.tmc.fl.business.opservice.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.helper.ContractTransformHelper;
import kd.tmc.fl.business.helper.PayPlanUpdateHelper;

/**
 * 
 * Description: 承租转换单审核更新对应租赁合同
 *
 */
public class ContractTransformAuditService extends AbstractTmcBizOppService {

    /**
     * Extends the base selector so the audited entities arrive with every field the copy reads,
     * including the entry_rentplan row fields. interestrate is listed because copyValue fills the
     * contract's startinterestrate from it.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry_rentplan");
        selector.add("paydate");
        selector.add("startrevdate");
        selector.add("endrevdate");
        selector.add("rentamt");
        selector.add("principal");
        selector.add("loancontractbill");
        selector.add("intamt");
        selector.add("taxrate");
        selector.add("taxamt");
        selector.add("excludetaxamt");
        selector.add("residueamt");
        selector.add("payacct");
        selector.add("leaseholdid");
        selector.add("notes");
        selector.add("leaseholdtype");
        selector.add("leaseholdtypeid");
        selector.add("leasehold");
        selector.add("repurchaseamt");
        selector.add("assetcount");
        selector.add("unit");
        selector.add("repurchase");
        selector.add("address");
        selector.add("term");
        selector.add("enddate");
        selector.add("startinterestrate");
        selector.add("ratesign");
        selector.add("ratefloatpoint");
        selector.add("interestrate");
        selector.add("referencerate");
        selector.add("entry_rentplan");
        selector.add("entry_rentplan.executestatus");
        selector.add("entry_rentplan.paydate");
        selector.add("entry_rentplan.startrevdate");
        selector.add("entry_rentplan.endrevdate");
        selector.add("entry_rentplan.rentamt");
        selector.add("entry_rentplan.principal");
        selector.add("entry_rentplan.intamt");
        selector.add("entry_rentplan.taxrate");
        selector.add("entry_rentplan.taxamt");
        selector.add("entry_rentplan.excludetaxamt");
        selector.add("entry_rentplan.residueamt");
        selector.add("entry_rentplan.payacct");
        selector.add("entry_rentplan.notes");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //更新租赁合同
        updateTransformContract(dataEntities);
        
        // This step must follow the contract save, because it reloads the contracts from storage
        // and rebuilds plans from the rent plan written a moment earlier.
        updateReceiptBills(dataEntities);
    }

    /**
     * 更新对应租赁合同
     * @param dataEntities  转换单数据
     */
    private void updateTransformContract(DynamicObject[] dataEntities) {
        
        // The map is keyed by contract primary key, which is how each transform bill finds its
        // contract below.
        Map<Object, DynamicObject> contractDataMap = ContractTransformHelper.loadContractDataMap(Arrays.asList(dataEntities));
        
        //待更新的租赁合同
        List<DynamicObject> waiteUpdateContracts = new ArrayList<>();
        
        for(DynamicObject contractTransform : dataEntities) {
            
            // Requires loancontractbill to be set on every bill; a null reference throws here and
            // stops the audit.
            Object contractBillId = contractTransform.getDynamicObject("loancontractbill").getPkValue();
            
            DynamicObject contractBill = contractDataMap.get(contractBillId);
            
            // A bill whose contract is not in the map is skipped, so no contract is changed or
            // saved for it.
            if(null != contractBill) {
                //更新租赁物信息
                copyValue(contractTransform, contractBill, ContractTransformHelper.LEASEHOLD_FIELDS);
                //更新承租信息
                copyValue(contractTransform, contractBill, ContractTransformHelper.HEAD_FIELDS);
                //更新租金计划
                copyPlanEntry(contractTransform, contractBill);
                
                // The contract is saved once in the batch below, after all three copies.
                waiteUpdateContracts.add(contractBill);
            }
        }
        
        //保存数据
        if(EmptyUtil.isNoEmpty(waiteUpdateContracts)) {
            // One batch save covers every changed contract; nothing is saved when no contract
            // matched.
            SaveServiceHelper.save(waiteUpdateContracts.toArray(new DynamicObject[0]));
        }
    }
    
    /**
     * 更新收付款计划
     * @param dataEntities  转换单数据
     */
    private void updateReceiptBills(DynamicObject[] dataEntities) {
        
        // The collected ids follow the order of the bills, one per bill, and feed the id filter of
        // the reload.
        Object[] ids = Arrays.stream(dataEntities).map(v -> v.getDynamicObject("loancontractbill").getPkValue()).toArray();
        
        String queryFields = "entry_rentplan,executestatus,intamt,startrevdate,endrevdate,amount,payacct,notes,startinterestrate,"
                + "contractstatus,principal,paydate";
        // Loads only the fields listed in queryFields, so the plan helper sees the freshly saved
        // rent plan and contract status.
        DynamicObject[] contractBills = TmcDataServiceHelper.load("fl_leasecontractbill", queryFields, new QFilter("id", 
                "in", ids).toArray());
        
        List<DynamicObject> waiteUpdateReceipt = new ArrayList<>();
        
        for(DynamicObject contractBill : contractBills) {
            // The second argument is null; every record the helper returns for every contract is
            // pooled into a single save.
            waiteUpdateReceipt.addAll(PayPlanUpdateHelper.updateReceiptPlan(contractBill, null));
        }
        
        if(EmptyUtil.isNoEmpty(waiteUpdateReceipt)) {
            SaveServiceHelper.save(waiteUpdateReceipt.toArray(new DynamicObject[0]));
        }
    }
    
    private void copyPlanEntry(DynamicObject contractTransform, DynamicObject contractBill) {
        
        DynamicObjectCollection oldPlan = contractBill.getDynamicObjectCollection("entry_rentplan");
        
        DynamicObjectCollection newPlan = contractTransform.getDynamicObjectCollection("entry_rentplan");
        
        // Clearing first replaces the contract's plan wholesale. If the transform bill has no plan
        // rows, the contract ends with none.
        oldPlan.clear();
        
        int index = 0;

        for (DynamicObject plan : newPlan) {
            
            DynamicObject newRow = oldPlan.addNew();
            // seq starts at zero and rises per row. For three transform rows the new rows get seq
            // 0, 1 and 2, in the transform's order.
            newRow.set("seq", index++);

            //更新表体参数
            copyValue(plan, newRow, ContractTransformHelper.RENTPLAN_FIELDS);
        }
    }
    
    
    /**
     * Copies each listed field by its own name, with one exception for the start interest rate.
     */
    private void copyValue(DynamicObject fromObj, DynamicObject toObj, List<String> fields) {
        for(String field : fields) {
            
           // Here the target's startinterestrate takes the source's interestrate. For example, a
           // transform with interestrate 4.35 sets the contract's startinterestrate to 4.35,
           // whatever the transform holds in startinterestrate.
           if(StringUtils.equals(field, "startinterestrate")) {
               toObj.set(field, fromObj.get("interestrate"));
           } else {
               toObj.set(field, fromObj.get(field));
           }
        }
    }
    
}
