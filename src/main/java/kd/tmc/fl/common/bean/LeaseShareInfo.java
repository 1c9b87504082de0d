/*
 * Holds one period of a fee-sharing schedule under the effective-interest method: its dates and
 * day count; the rent, principal, interest and buy-back paid in it; the amortised cost before and
 * after; the effective interest; the fee and guarantee-fee amortisation; and the lock and voucher
 * flags. It is a plain mutable holder with no checks. LeaseFeeShareHelper fills it either from a
 * locked bill entry row or by computing it, and every BigDecimal field stays null until it is set.
 */
package kd.tmc.fl.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * @Description: 费用均摊的一期
 */
public class LeaseShareInfo {
    //开始日期
    private Date startDate;
    //结束日期
    private Date endDate;
    //天数
    private int days;
    //期初摊余成本
    private BigDecimal begincostamt;
    //本期摊销费用
    private BigDecimal curfeeamt;
    //本期摊销担保费
    private BigDecimal curguaamt;
    //本期回购金额
    private BigDecimal currepurchaseamt;
    //本期租金
    private BigDecimal rentamt;
    //本期本金
    private BigDecimal principal;
    //本期利息
    private BigDecimal intamt;
    //实际利息
    private BigDecimal accrualinterest;
    //本期还款
    private BigDecimal repayamt;
    //期末摊余成本
    private BigDecimal endcostamt;
    //累计担保费收入
    private BigDecimal guaincomeamt;
    //担保费余额
    private BigDecimal guabalanceamt;
    //实际利率
    private BigDecimal ytm;
    //已生成凭证
    private boolean voucher;
    //已锁定
    private boolean lock;

    /**
     * Start and end are the period bounds; rent plan rows whose pay date falls between them, both
     * ends included, are summed into the period.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * The day count includes both ends and is used with ytm and the interest basis; e.g. a period
     * from 1 to 31 January has 31 days.
     */
    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public BigDecimal getBegincostamt() {
        return begincostamt;
    }

    public void setBegincostamt(BigDecimal begincostamt) {
        this.begincostamt = begincostamt;
    }

    /**
     * In computed periods, the fee amortisation is the accrual interest minus the contract
     * interest minus the guarantee share.
     */
    public BigDecimal getCurfeeamt() {
        return curfeeamt;
    }

    public void setCurfeeamt(BigDecimal curfeeamt) {
        this.curfeeamt = curfeeamt;
    }

    public BigDecimal getCurguaamt() {
        return curguaamt;
    }

    public void setCurguaamt(BigDecimal curguaamt) {
        this.curguaamt = curguaamt;
    }

    /**
     * The buy-back amount is non-zero at most in the final period of the schedule.
     */
    public BigDecimal getCurrepurchaseamt() {
        return currepurchaseamt;
    }

    public void setCurrepurchaseamt(BigDecimal currepurchaseamt) {
        this.currepurchaseamt = currepurchaseamt;
    }

    public BigDecimal getRentamt() {
        return rentamt;
    }

    public void setRentamt(BigDecimal rentamt) {
        this.rentamt = rentamt;
    }

    public BigDecimal getPrincipal() {
        return principal;
    }

    public void setPrincipal(BigDecimal principal) {
        this.principal = principal;
    }

    public BigDecimal getIntamt() {
        return intamt;
    }

    public void setIntamt(BigDecimal intamt) {
        this.intamt = intamt;
    }

    public BigDecimal getAccrualinterest() {
        return accrualinterest;
    }

    public void setAccrualinterest(BigDecimal accrualinterest) {
        this.accrualinterest = accrualinterest;
    }

    /**
     * In computed periods, repayment equals rent plus buy-back, and it is the amount that reduces
     * amortised cost.
     */
    public BigDecimal getRepayamt() {
        return repayamt;
    }

    public void setRepayamt(BigDecimal repayamt) {
        this.repayamt = repayamt;
    }

    /**
     * End cost is begin cost plus accrual interest minus repayment; the last computed period's end
     * cost is forced to exactly zero.
     */
    public BigDecimal getEndcostamt() {
        return endcostamt;
    }

    public void setEndcostamt(BigDecimal endcostamt) {
        this.endcostamt = endcostamt;
    }

    public BigDecimal getGuaincomeamt() {
        return guaincomeamt;
    }

    public void setGuaincomeamt(BigDecimal guaincomeamt) {
        this.guaincomeamt = guaincomeamt;
    }

    /**
     * The guarantee balance is the contract's total guarantee fee minus the cumulative guarantee
     * income up to this period.
     */
    public BigDecimal getGuabalanceamt() {
        return guabalanceamt;
    }

    public void setGuabalanceamt(BigDecimal guabalanceamt) {
        this.guabalanceamt = guabalanceamt;
    }

    /**
     * The effective annual rate is held as a fraction, e.g. 0.05 for 5%, and one schedule gives
     * the same value to every period.
     */
    public BigDecimal getYtm() {
        return ytm;
    }

    public void setYtm(BigDecimal ytm) {
        this.ytm = ytm;
    }

    /**
     * Voucher is copied from a locked row's e_isvoucher; computed periods leave it at false.
     */
    public boolean isVoucher() {
        return voucher;
    }

    public void setVoucher(boolean voucher) {
        this.voucher = voucher;
    }

    /**
     * Lock is set for periods rebuilt from locked entry rows; those periods keep their stored
     * amounts and are not recomputed.
     */
    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
