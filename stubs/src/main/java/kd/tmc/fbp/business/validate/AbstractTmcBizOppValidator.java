// Stand-in for the Kingdee Cosmic treasury class of this name: the base of operation validators.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {
    private String operateKey;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}
