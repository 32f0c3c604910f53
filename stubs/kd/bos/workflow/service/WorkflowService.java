// Stand-in for the workflow engine, a server of the host platform that no registry serves: it
// keeps its processes in memory and computes its answers from the settings deployed to it.
package kd.bos.workflow.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.api.IWorkflowService;

public class WorkflowService implements IWorkflowService {

    /** Settings of each deployed process, by entity number and operation key. */
    private final Map<String, Map<String, Object>> deployed = new HashMap<>();

    /** Settings of the process each business key is in. */
    private final Map<String, Map<String, Object>> running = new HashMap<>();

    /** Sensitive-field values of each business key when it was last seen. */
    private final Map<String, Map<String, Object>> lastSeen = new HashMap<>();

    /**
     * Settings: procdefid, assignPersons, sensitiveFields (property names), remarkEnabled,
     * remarkRequired, canWithdraw.
     */
    public void deployProcess(String entityNumber, String operationKey, Map<String, Object> settings) {
        deployed.put(entityNumber + "/" + operationKey, settings);
    }

    private Map<String, Object> deployedFor(Object entityNumber, Object operationKey) {
        return deployed.get(entityNumber + "/" + operationKey);
    }

    @Override
    public Map<String, Object> getWfAssignPersons(String entityNumber, String operationKey, DynamicObject model, Map<String, Object> variables) {
        Map<String, Object> process = deployedFor(entityNumber, operationKey);
        Map<String, Object> result = new HashMap<>();
        if (process != null) {
            result.put("wfAssignPersons", Boolean.TRUE.equals(process.get("assignPersons")));
            result.put("procdefid", process.get("procdefid"));
        }
        return result;
    }

    @Override
    public Map<String, Object> getSensitiveFieldInfo(String entityNumber, DynamicObject[] dataEntities, String operationKey, Map<String, Object> variables, String nodeType, boolean flag) {
        List<Map<String, Object>> infos = new ArrayList<>();
        boolean anyChanged = false;
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.getPkValue() == null) {
                continue;
            }
            String businessKey = String.valueOf(dataEntity.getPkValue());
            Map<String, Object> process = running.containsKey(businessKey) ? running.get(businessKey) : deployedFor(entityNumber, operationKey);
            Map<String, Object> values = new HashMap<>();
            Object fields = process == null ? null : process.get("sensitiveFields");
            for (Object field : fields == null ? Collections.emptyList() : (Collection<?>) fields) {
                values.put(String.valueOf(field), dataEntity.get(String.valueOf(field)));
            }
            Map<String, Object> previous = lastSeen.put(businessKey, values);
            if (running.containsKey(businessKey)) {
                boolean changed = previous != null && !Objects.equals(previous, values);
                anyChanged |= changed;
                Map<String, Object> info = new HashMap<>();
                info.put("isSensitiveChange", changed);
                info.put("params", Collections.singletonMap("changkey", "wfsensitive_" + businessKey));
                infos.add(info);
            }
        }
        Map<String, Object> result = new HashMap<>();
        if (!infos.isEmpty()) {
            result.put("openSensitiveFieldPage", String.valueOf(anyChanged));
            result.put("sensitiveFieldInfos", SerializationUtils.toJsonString(infos));
        }
        return result;
    }

    /**
     * The submit-remark settings of the process deployed for the entity and operation: "enabled"
     * and "required". Empty when none is deployed.
     */
    public Map<String, Object> getSubmitRemarkConfig(String entityNumber, String operationKey, DynamicObject model, Map<String, Object> params) {
        Map<String, Object> process = deployedFor(entityNumber, operationKey);
        Map<String, Object> result = new HashMap<>();
        if (process != null) {
            result.put("enabled", Boolean.TRUE.equals(process.get("remarkEnabled")));
            result.put("required", Boolean.TRUE.equals(process.get("remarkRequired")));
        }
        return result;
    }

    /**
     * A message of the operation "unsubmit" ends the process of its business key; any other starts
     * the process deployed for its entity and operation, if there is one.
     */
    @Override
    public void tryTriggerProcess(String jobMessage) {
        Map<?, ?> message = SerializationUtils.fromJsonString(jobMessage, Map.class);
        String businessKey = String.valueOf(message.get("businessKey"));
        if ("unsubmit".equals(message.get("operationKey"))) {
            running.remove(businessKey);
            return;
        }
        Map<String, Object> process = deployedFor(message.get("entityNumber"), message.get("operationKey"));
        if (process != null) {
            running.put(businessKey, process);
        }
    }

    @Override
    public boolean isInProcess(String businessKey) {
        return running.containsKey(businessKey);
    }

    @Override
    public boolean canWithdraw(String businessKey) {
        Map<String, Object> process = running.get(businessKey);
        return process == null || !Boolean.FALSE.equals(process.get("canWithdraw"));
    }
}
