/*
 * Holds the Chinese message texts that the lease business validators and services report, with
 * each constant named after the class that uses it plus an index. loadKDString passes the text,
 * the constant's name as the resource key and the project "tmc-fl-business" to ResManager, so
 * callers ask for a localized message by constant rather than by literal.
 */
package kd.tmc.fl.business.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description: 融资租赁业务模块多语言资源
 */
public enum FlBusinessResourceEnum {
    /**
     * These are the rent plan and leased-asset rules for submitting a contract change bill; _4 and
     * _5 each take one argument, the rent plan row number.
     */
    ContractTransformSubmitValidator_0("已执行的租金计划不允许新增、修改或删除。"),
    ContractTransformSubmitValidator_1("租赁合同已推送实物卡片，不允许变更租赁物信息。"),
    ContractTransformSubmitValidator_2("变更金额与租金计划本金合计不相等。"),
    ContractTransformSubmitValidator_3("租金计划的支付日期不能重复。"),
    ContractTransformSubmitValidator_4("租金计划第%s行的起息日须晚于上一行的止息日。"),
    ContractTransformSubmitValidator_5("租金计划第%s行的支付日期须晚于上一行的支付日期。"),
    /**
     * Unaudit of a change bill is refused once the contract's executed plans, or its pushed asset
     * card with leased-asset data, no longer match the change bill.
     */
    ContractTransformUnAuditValidator_0("租赁合同已执行的租金计划与变更单不一致，不允许反审核。"),
    ContractTransformUnAuditValidator_1("租赁合同已推送实物卡片且租赁物信息与变更单不一致，不允许反审核。"),
    GuaranteeWayValidator_0("担保方式选择了“无”时，不能再选择其他担保方式。"),
    GuaranteeWayValidator_1("担保方式为保证、抵押或质押时，请录入担保合同。"),
    /**
     * These are the failures of the initialization service that creates, submits and audits rent
     * payment bills; neither message takes arguments.
     */
    LeaseContractInitAuditSyncRentPayService_0("初始化租赁合同审核生成租金付款单失败。"),
    LeaseContractInitAuditSyncRentPayService_1("初始化租金付款单提交或审核失败。"),
    /**
     * Unaudit of an initialized contract is blocked by any non-opening receipt, rent payment or
     * interest bill, or by a generated fee-share bill.
     */
    LeaseContractInitUnAuditValidator_0("租赁合同存在非期初的收款单，不允许反审核。"),
    LeaseContractInitUnAuditValidator_1("租赁合同存在非期初的租金付款单，不允许反审核。"),
    LeaseContractInitUnAuditValidator_2("租赁合同存在非期初的利息单，不允许反审核。"),
    LeaseContractInitUnAuditValidator_3("租赁合同已生成费用均摊单，不允许反审核。"),
    LeaseContractPayRentValidator_1("租赁合同未全部收款（收款金额不等于合同金额），不允许支付租金。"),
    LeaseContractPushRealCardValidator_0("租赁合同未审核，不允许推送实物卡片。"),
    LeaseContractPushRealCardValidator_1("租赁合同已推送实物卡片，不允许重复推送。"),
    LeaseContractPushRealCardValidator_2("租赁物已存在实物卡片，不允许重复推送。"),
    LeaseContractSubmitValidator_1("回购金额不能大于租赁物件合计金额。"),
    /**
     * These are the fee-share messages: SubmitValidator_1 and _2 take the fee-share bill's
     * identifier, _6 takes the expected fee amount, and UnAuditValidator_3 takes the current bill
     * status.
     */
    LeaseFeeShareCalculateValidator_0("只有暂存状态的费用均摊单才能计算。"),
    LeaseFeeShareSubmitValidator_0("费用均摊明细为空，请先计算。"),
    LeaseFeeShareSubmitValidator_1("费用均摊单%s对应的租赁合同不存在。"),
    LeaseFeeShareSubmitValidator_2("费用均摊单%s对应的租赁合同未审核。"),
    LeaseFeeShareSubmitValidator_3("该租赁合同已存在后续的费用均摊单。"),
    LeaseFeeShareSubmitValidator_4("币别不能为空。"),
    LeaseFeeShareSubmitValidator_6("费用金额与租赁合同的费用不一致，应为%s，请重新计算。"),
    LeaseFeeShareSubmitValidator_7("费用均摊明细期数与均摊期间不一致，请重新计算。"),
    LeaseFeeShareUnAuditValidator_1("存在后续已生成凭证的费用均摊单，不允许反审核。"),
    LeaseFeeShareUnAuditValidator_2("该租赁合同存在未审核的费用均摊单，不允许反审核。"),
    LeaseFeeShareUnAuditValidator_3("单据状态为%s，只有已审核的单据才能反审核。"),
    LeaseFeeShareValidator_0("租赁合同没有费用，不需要费用均摊。"),
    LeaseFeeShareValidator_1("租赁合同已存在费用均摊单。"),
    ReceiptBillCommonValidator_0("租赁合同的融资品种为直接融资租赁，不能收款。"),
    ReceiptBillIsInitValidator_1("初始化单据不允许执行该操作。"),
    RentPayBillAuditValidator_0("支付金额、支付日期与租赁合同未执行的租金计划不一致，不允许审核。"),
    RentPayBillSubmitValidator_0("实付金额不可超过分录还款金额合计。"),
    /**
     * Most rent plan save messages end with a full-width semicolon and take no arguments, while
     * _12 takes two: a row number and a detail text.
     */
    RentPlanBillSaveValidator_0("租赁合同不能为空。"),
    RentPlanBillSaveValidator_1("租金计划不能为空。"),
    RentPlanBillSaveValidator_2("租金计划本金合计与合同金额不相等。"),
    RentPlanBillSaveValidator_4("起息日不在合同期限内；"),
    RentPlanBillSaveValidator_5("止息日不在合同期限内；"),
    RentPlanBillSaveValidator_6("起始利率不为0时，利息不能为0；"),
    RentPlanBillSaveValidator_7("起始利率为0时，利息须为0；"),
    RentPlanBillSaveValidator_8("止息日须晚于起息日；"),
    RentPlanBillSaveValidator_9("起息日须晚于上一行的止息日；"),
    RentPlanBillSaveValidator_10("租金须等于本金与利息之和；"),
    RentPlanBillSaveValidator_11("利息须等于税额与不含税金额之和；"),
    RentPlanBillSaveValidator_12("租金计划第%s行：%s"),
    RentPlanBillSaveValidator_13("付款账户不属于合同的组织；"),
    RentPlanBillSaveValidator_14("付款账户已销户；"),
    RentPlanBillSaveValidator_15("付款账户不是银行账户；"),
    RentPlanBillSaveValidator_16("未执行的计划之后不能有已执行的计划；"),
    RentPlanBillSaveValidator_17("支付日期须晚于上一行的支付日期；"),
    RentPlanBillSaveValidator_18("合同已结清，不允许保存租金计划。"),
    RentPlanBillSaveValidator_19("支付日期不能为空；"),
    RentPlanBillSaveValidator_20("起息日不能为空；"),
    RentPlanBillSaveValidator_21("止息日不能为空；"),
    RentPlanBillSaveValidator_22("付款账户不能为空；"),
    RentPlanBillSaveValidator_23("付款账户不支持合同的币别；"),
    /**
     * These are the reasons a rent plan cannot be pushed to a rent payment; _4 names the same two
     * states as ApplyBizStatusEnum.
     */
    RentPlanPushRentPayValidator_1("租金支付计划未审核，不允许下推。"),
    RentPlanPushRentPayValidator_2("没有已到支付日期的未执行租金计划。"),
    RentPlanPushRentPayValidator_3("该合同存在币别与计划不同的已审核收款单，不允许下推。"),
    RentPlanPushRentPayValidator_4("该合同存在申请中或处理中的合同变更申请，不允许下推。"),
    RentPlanPushRentPayValidator_5("该合同存在未确认的租金支付单，不允许下推。");

    /**
     * This is the default Chinese text handed to ResManager, and it may contain %s placeholders.
     */
    private final String message;

    FlBusinessResourceEnum(String message) {
        this.message = message;
    }

    /**
     * The constant's name() is the key, so renaming a constant changes the key sent to ResManager.
     * args are forwarded unchanged; supply one per %s, e.g. the row number and then the detail
     * text for RentPlanBillSaveValidator_12.
     */
    public String loadKDString(Object... args) {
        return ResManager.loadKDString(message, name(), "tmc-fl-business", args);
    }
}
