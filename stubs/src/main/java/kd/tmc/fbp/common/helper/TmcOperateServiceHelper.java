// Stand-in for the Kingdee Cosmic treasury class of this name: runs an operation through the host's engine.
package kd.tmc.fbp.common.helper;

import host.Engine;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String opKey, String entity, Object[] billsOrIds, OperateOption option) {
        return Engine.execute(opKey, entity, billsOrIds, option);
    }
}
