/*
 * Checks each lease contract before a real card is pushed from it, adding an error message for
 * every rule it fails rather than stopping at the first. A bill must be audited, must not already
 * have haspushcard set, and its leaseholdid must not match an existing fa_card_real id. Those
 * existing ids are fetched once for the whole batch by getSelectCards before the per-bill loop.
 */
package kd.tmc.fl.business.validate.contractbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

/**
 * @Description: 推送实物卡片校验器
 */
public class LeaseContractPushRealCardValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list with the three fields validate reads.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("haspushcard");
        selector.add("leaseholdid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Queried once up front so each bill costs a list lookup instead of a database query.
        List<Long> selectCards = getSelectCards(dataEntity);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject contractBill = extendedDataEntity.getDataEntity();
            String billStatus = contractBill.getString("billstatus");
            if (!BillStatusEnum.isAudit(billStatus)) {
                this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.LeaseContractPushRealCardValidator_0.loadKDString());
            }
            boolean hasPushCard = contractBill.getBoolean("haspushcard");
            if (hasPushCard) {
                this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.LeaseContractPushRealCardValidator_1.loadKDString());
            }
            Long leaseholdId = contractBill.getLong("leaseholdid");
            // A bill whose leaseholdid, e.g. 1001, is found among existing fa_card_real ids gets
            // this error; an empty id skips the check.
            if (EmptyUtil.isNoEmpty(leaseholdId) && selectCards.contains(leaseholdId)) {
                this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.LeaseContractPushRealCardValidator_2.loadKDString());
            }
        }
    }

    private List<Long> getSelectCards(ExtendedDataEntity[] dataEntity) {
        Object[] cardIds = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
                .map(v -> v.getLong("leaseholdid"))
                .filter(EmptyUtil::isNoEmpty)
                .toArray();
        // With no usable ids the query is skipped, and the empty list lets every bill pass the
        // card rule.
        if (EmptyUtil.isEmpty(cardIds)) {
            return new ArrayList<>();
        }
        // Only ids that exist as fa_card_real records come back, so the result is a subset of
        // cardIds.
        DynamicObjectCollection existCard = QueryServiceHelper.query("fa_card_real", "id", new QFilter("id", "in", cardIds).toArray());
        return existCard.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
    }
}
