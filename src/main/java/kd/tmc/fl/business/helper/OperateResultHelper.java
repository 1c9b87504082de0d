/*
 * Joins every validation error message in an operation result into one string.
 */
package kd.tmc.fl.business.helper;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperateResultHelper {
    /**
     * 操作结果的全部校验信息
     */
    public static String getErrorMessage(OperationResult result) {
        // Each validate error can hold several error infos; messages keep their order, are joined
        // by ';', and give an empty string when there are none.
        return String.join(";", result.getValidateResult().getValidateErrors().stream()
                .flatMap(v -> v.getAllErrorInfo().stream()).map(OperateErrorInfo::getMessage).collect(Collectors.toList()));
    }
}
