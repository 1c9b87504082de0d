// Stand-in for the Kingdee Cosmic treasury class of this name: BOTP push by the module's conversion rules, and links.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import host.Engine;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class TmcBotpHelper {
    public static DynamicObject[] push(DynamicObject source, String targetEntity) {
        return Engine.push(source, targetEntity);
    }

    @SuppressWarnings("unchecked")
    /** Many to one: sources of the same loancontractbill merge into one target, one entry row each. */
    public static DynamicObject[] batchPush(Object[] sourceIds, String sourceEntity, String targetEntity) {
        Map<Object, DynamicObject> targets = new LinkedHashMap<>();
        for (DynamicObject source : TmcDataServiceHelper.load(sourceIds, new DynamicObjectType(sourceEntity))) {
            DynamicObject target = Engine.push(source, targetEntity)[0];
            DynamicObject merged = targets.putIfAbsent(source.getDynamicObject("loancontractbill").getPkValue(), target);
            if (merged != null) {
                target.getValues().forEach((name, value) -> {
                    if (value instanceof List) {
                        merged.getDynamicObjectCollection(name).addAll((List<DynamicObject>) value);
                    }
                });
            }
        }
        return targets.values().toArray(new DynamicObject[0]);
    }

    public static void batchSaveRelation(String sourceEntity, String targetEntity, List<Pair<Long, Long>> links) {
        for (Pair<Long, Long> link : links) {
            DynamicObject relation = new DynamicObject(new DynamicObjectType("botp_relation"));
            relation.set("sourceentity", sourceEntity);
            relation.set("sourceid", link.getLeft());
            relation.set("targetentity", targetEntity);
            relation.set("targetid", link.getRight());
            Store.save(relation);
        }
    }
}
