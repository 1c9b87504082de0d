// Stand-in internals for the Kingdee Cosmic host: the operation engine and the BOTP conversion, driven by the
// module's operations.properties.
package host;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class Engine {
    private static final List<String> KINDS = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");
    private static final Properties REGISTRY = new Properties();

    static {
        try (InputStreamReader reader = new InputStreamReader(
                Engine.class.getResourceAsStream("/operations.properties"), StandardCharsets.UTF_8)) {
            REGISTRY.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static OperationResult execute(String opKey, String entity, Object[] billsOrIds, OperateOption option) {
        String[] entry = REGISTRY.getProperty(entity + "." + opKey, (KINDS.contains(opKey) ? opKey : "none") + "||").split("\\|", -1);
        String kind = entry[0].trim();
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object item : billsOrIds) {
            DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item : Store.load(entity, item);
            if (bill != null) {
                bills.add(bill);
            }
        }
        // 1. 校验器
        List<ExtendedDataEntity> extended = bills.stream().map(ExtendedDataEntity::new).collect(Collectors.toList());
        Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();
        for (String name : names(entry[1])) {
            AbstractTmcBizOppValidator validator = create(name);
            validator.setOperateKey(opKey);
            validator.validate(extended.toArray(new ExtendedDataEntity[0]));
            validator.getErrors().forEach((data, messages) -> errors.computeIfAbsent(data, k -> new ArrayList<>()).addAll(messages));
        }
        errors.forEach((data, messages) -> {
            ValidateResult validateResult = new ValidateResult(data.getDataEntity().getPkValue());
            messages.forEach(m -> validateResult.getAllErrorInfo().add(new OperateErrorInfo(m)));
            result.getValidateResult().getValidateErrors().add(validateResult);
            bills.remove(data.getDataEntity());
        });
        if (bills.isEmpty()) {
            return result;
        }
        DynamicObject[] dataEntities = bills.toArray(new DynamicObject[0]);
        // 2. 状态变更
        String status = kind.equals("submit") ? "B" : kind.equals("audit") ? "C"
                : kind.equals("unsubmit") || kind.equals("unaudit") ? "A" : null;
        if (status != null) {
            bills.forEach(bill -> bill.set("billstatus", status));
        }
        // 3. 服务插件
        List<AbstractTmcBizOppService> services = new ArrayList<>();
        for (String name : names(entry[2])) {
            AbstractTmcBizOppService service = create(name);
            service.setOperationVariable(option == null ? new LinkedHashMap<>() : option.getVariables());
            services.add(service);
            service.process(dataEntities);
        }
        // 4. 操作本身
        if (kind.equals("delete")) {
            bills.forEach(bill -> Store.delete(entity, bill.getPkValue()));
        } else if (kind.startsWith("push:")) {
            for (DynamicObject bill : bills) {
                Arrays.stream(push(bill, kind.substring(5))).forEach(Store::save);
            }
        } else if (!kind.equals("none")) {
            bills.forEach(Store::save);
        }
        bills.forEach(bill -> result.getSuccessPkIds().add(bill.getPkValue()));
        // 5. 操作后
        for (AbstractTmcBizOppService service : services) {
            try {
                service.afterProcess(dataEntities);
            } catch (RuntimeException e) {
                service.afterProcessRollback(dataEntities);
                throw e;
            }
        }
        return result;
    }

    /** Converts one source bill into one target bill by the conversion rule. */
    public static DynamicObject[] push(DynamicObject source, String targetEntity) {
        String rule = "botp." + source.getDynamicObjectType().getName() + "." + targetEntity;
        DynamicObject target = new DynamicObject(new DynamicObjectType(targetEntity));
        copy(source, target, REGISTRY.getProperty(rule + ".head"));
        String[] entry = REGISTRY.getProperty(rule + ".entry").split("=");
        String fields = REGISTRY.getProperty(rule + ".entry.fields");
        DynamicObjectCollection rows = target.getDynamicObjectCollection(entry[0].trim());
        if (entry.length == 1) {
            copy(source, rows.addNew(), fields);
        } else {
            for (DynamicObject row : source.getDynamicObjectCollection(entry[1].trim())) {
                copy(row, rows.addNew(), fields);
            }
        }
        return new DynamicObject[]{target};
    }

    private static void copy(DynamicObject from, DynamicObject to, String fields) {
        if (fields.trim().equals("*")) {
            Store.copy(from, false).getValues().forEach(to::set);
            return;
        }
        for (String field : fields.split(",")) {
            String[] pair = field.trim().split("=");
            String source = pair[pair.length - 1];
            to.set(pair[0], source.equals("@bill")
                    ? Store.reference(from.getDynamicObjectType().getName(), from.getPkValue())
                    : Store.copyValue(from.get(source), true));
        }
    }

    private static List<String> names(String list) {
        return Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
