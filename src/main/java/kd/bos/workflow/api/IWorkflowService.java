/*
 * The workflow engine's service contract, looked up through ServiceFactory by the facades,
 * validators and tasks. The two pre-submit queries return plain maps that callers copy into
 * options and results, tryTriggerProcess takes the JSON job messages queued during an operation,
 * and isInProcess and canWithdraw answer per business key, which is the document's primary key as
 * text.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工作流服务：提交前的检查与流程的启动、撤回
 */
public interface IWorkflowService {

    /**
     * Whether persons must be assigned before the operation starts a process: "wfAssignPersons"
     * (Boolean) and the "procdefid" of that process. Empty when no process applies.
     */
    Map<String, Object> getWfAssignPersons(String entityNumber, String operationKey, DynamicObject model, Map<String, Object> variables);

    /**
     * The sensitive-field changes of the objects in process: "openSensitiveFieldPage" ("true" or
     * "false") and "sensitiveFieldInfos" (a JSON list). Empty when no object is in process.
     */
    Map<String, Object> getSensitiveFieldInfo(String entityNumber, DynamicObject[] dataEntities, String operationKey, Map<String, Object> variables, String nodeType, boolean flag);

    /**
     * Starts the process that a workflow job message names for its business key.
     */
    void tryTriggerProcess(String jobMessage);

    /**
     * The tests see this turn true for a bill once callOperation and then afterRelease have run
     * for it.
     */
    boolean isInProcess(String businessKey);

    /**
     * Whether the process of the business key may be withdrawn; true when it is in no process.
     */
    boolean canWithdraw(String businessKey);
}
