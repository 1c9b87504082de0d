// Stand-in for the Kingdee Cosmic class of this name: the validation messages of one bill.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final Object pkValue;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public ValidateResult(Object pkValue) {
        this.pkValue = pkValue;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
