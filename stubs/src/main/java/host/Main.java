// Stand-in internals for the Kingdee Cosmic host: the launcher. Loads a data file into the store, runs one operation
// as a user would, prints its messages and then the store.
package host;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: <data.json> <entity> <operation> [id ...] [name=value ...]");
            System.exit(2);
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
            Json.load(reader);
        }
        String entity = args[1];
        OperateOption option = OperateOption.create();
        List<Object> ids = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            String[] variable = args[i].split("=", 2);
            if (variable.length == 2) {
                option.setVariableValue(variable[0], variable[1]);
            } else {
                ids.add(Long.valueOf(args[i]));
            }
        }
        if (ids.isEmpty()) {
            ids.addAll(Store.tables().getOrDefault(entity, new HashMap<>()).keySet());
        }
        try {
            OperationResult result = TmcOperateServiceHelper.execOperate(args[2], entity, ids.toArray(), option);
            result.getValidateResult().getValidateErrors().forEach(error -> error.getAllErrorInfo()
                    .forEach(info -> System.out.println(entity + " " + error.getPkValue() + ": " + info.getMessage())));
            System.out.println(args[2] + (result.isSuccess() ? " succeeded: " : " done: ") + result.getSuccessPkIds());
        } catch (RuntimeException e) {
            System.out.println(args[2] + " failed: " + e.getMessage());
        }
        System.out.println(Json.dump());
    }
}
