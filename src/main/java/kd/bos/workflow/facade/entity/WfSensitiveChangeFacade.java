/*
 * Asks the workflow service whether the operation's records change sensitive fields, and passes
 * the answer on through the operate option variables and the caller's wfOptionsMap. The
 * constructor only stores the operation context. wfSensitiveChange wraps wfSensitiveChangeResult
 * in begin and end log calls and turns a true answer into a FacadeResult with code 6. A true
 * answer comes only when the service asks for the sensitive-field page and the option's
 * ignoreassignperson variable is exactly "false"; the first reported entry is then stored under
 * sensitiveFieldInfos. Otherwise each entry flagged as a sensitive change is stored under its own
 * changkey, and false is returned.
 */
package kd.bos.workflow.facade.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.facade.FacadeResult;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.api.IWorkflowService;

/**
 * 处理敏感字段变更
 */
public class WfSensitiveChangeFacade {


    private OperateLog operateLog;
    private OperateOption option;
    private String operationKey;
    private OperationResult operationResult;
    private DynamicObject[] dataEntities;
    private MainEntityType mainEntityType;
    private boolean invokeByIds;
    /**
     * Written in place alongside the option variables, so the caller sees the same keys once the
     * call returns.
     */
    private Map<String, String> wfOptionsMap;

    public WfSensitiveChangeFacade(OperateLog operateLog, OperateOption option,
                                   String operationKey, OperationResult operationResult,
                                   DynamicObject[] dataEntities, MainEntityType mainEntityType,
                                   boolean invokeByIds, Map<String, String> wfOptionsMap) {
        this.operateLog = operateLog;
        this.option = option;
        this.operationKey = operationKey;
        this.operationResult = operationResult;
        this.dataEntities = dataEntities;
        this.mainEntityType = mainEntityType;
        this.invokeByIds = invokeByIds;
        this.wfOptionsMap = wfOptionsMap;
    }


    /**
     * The code is set to 6 only when the check returns true; otherwise the FacadeResult is
     * returned as constructed.
     */
    public FacadeResult wfSensitiveChange() {
        boolean wfSensitiveChange;
        FacadeResult facadeResult = new FacadeResult();
        if (null != operateLog) {
            operateLog.beginMothed("wfSensitiveChange()",
                    "WfSensitiveChangeFacade.wfSensitiveChangeResult() begin.");
        }
        wfSensitiveChange = wfSensitiveChangeResult();
        if (null != operateLog) {
            operateLog.endMothed("wfSensitiveChange()",
                    "WfSensitiveChangeFacade.wfSensitiveChangeResult() end.");
        }
        if (wfSensitiveChange) {
            if (null != operateLog) {
                operateLog.endMothed("wfSensitiveChange()",
                        "WfSensitiveChangeFacade.wfSensitiveChange(): wfSensitiveChange = true, return");
            }
            facadeResult.setCode(6);
        }
        return facadeResult;
    }

    /**
     * Returns true only on the sensitive-field page path. A missing option, a callback run, no
     * records, an empty service answer or an exception all return false.
     */
    private boolean wfSensitiveChangeResult() {
        // Without an option there is nowhere to read flags from or write results to, so
        // operationResult is left untouched.
        if (null == option) {
            return false;
        }
        // A missing WfSensitiveCallBackFlag reads as "false". Any value whose text is "true" in
        // any letter case marks a callback run and skips the service query.
        Object callBackFlag = option.getVariables().get("WfSensitiveCallBackFlag");
        Boolean isCallBack = Boolean.valueOf(callBackFlag == null ? "false" : callBackFlag.toString());
        if (!isCallBack) {
            IWorkflowService workFlowService = ServiceFactory.getService(IWorkflowService.class);
            if (null != dataEntities && dataEntities.length > 0) {
                try {
                    // Only byIds is passed, and it carries the constructor's invokeByIds value.
                    Map<String, Object> wfVar = new HashMap<>(1);
                    wfVar.put("byIds", invokeByIds);
                    // With no entity type, the service gets an empty entity id rather than null.
                    String entityId = "";
                    if (null != mainEntityType) {
                        entityId = mainEntityType.getName();
                    }
                    // Queried with the node type "UserTask" and a false last argument. Both
                    // openSensitiveFieldPage and sensitiveFieldInfos are read back as strings.
                    Map<String, Object> map = workFlowService.getSensitiveFieldInfo(entityId,
                            dataEntities, operationKey, wfVar, "UserTask",false);
                    if (!map.isEmpty()) {
                        String openSensitiveFieldPage = (String) map.get("openSensitiveFieldPage");
                        String sensitiveFieldInfosStr = (String) map.get("sensitiveFieldInfos");
                        if(StringUtils.isNotBlank(sensitiveFieldInfosStr)){
                            // sensitiveFieldInfos holds a JSON array, and each element is read
                            // back as a map.
                            List<Map<String,Object>> sensitiveFieldInfos = SerializationUtils.fromJsonString(sensitiveFieldInfosStr,List.class);
                            // Both checks compare exact strings, so a differently cased value does
                            // not open the page. A missing ignoreassignperson variable also fails
                            // the check.
                            if ("true".equals(openSensitiveFieldPage) && "false".equals(option.getVariables().get("ignoreassignperson"))){
                                // Only the first entry is passed on to the page; with three
                                // entries, the other two are not written.
                                option.setVariableValue("sensitiveFieldInfos", SerializationUtils.toJsonString(sensitiveFieldInfos.get(0)));
                                option.setVariableValue("openSensitiveFieldPage","true");
                                wfOptionsMap.put("sensitiveFieldInfos", SerializationUtils.toJsonString(sensitiveFieldInfos.get(0)));
                                wfOptionsMap.put("openSensitiveFieldPage","true");
                                return true;
                            }
                            // Entries without params, or with a blank changkey, are skipped. When
                            // two entries share a changkey, the later entry's JSON is the one left
                            // in place.
                            for (Map<String,Object> sensitiveFieldInfo : sensitiveFieldInfos){
                                Boolean isSensitiveChange = (Boolean) sensitiveFieldInfo.get("isSensitiveChange");
                                if (isSensitiveChange){
                                    Map<String,Object> params = (Map)sensitiveFieldInfo.get("params");
                                    if(null==params || params.isEmpty()){
                                        continue;
                                    }
                                    String changkey = (String)params.get("changkey");
                                    if (StringUtils.isNotBlank(changkey)){
                                        // The whole entry, not just params, is serialized under
                                        // the changkey in both the option and wfOptionsMap.
                                        option.setVariableValue(changkey, SerializationUtils.toJsonString(sensitiveFieldInfo));
                                        wfOptionsMap.put(changkey, SerializationUtils.toJsonString(sensitiveFieldInfo));

                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // With a result object, this error replaces every existing error, and false is
                    // returned without marking success. A blank message gives way to the
                    // exception's own text.
                    String errorMsg = e.getMessage();
                    if (StringUtils.isBlank(errorMsg)) {
                        errorMsg = e.toString();
                    }
                    if (null != operationResult) {
                        List<OperateErrorInfo> errorInfos = new ArrayList<>();
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setLevel(ErrorLevel.Error);
                        errorInfo.setMessage(errorMsg);
                        errorInfos.add(errorInfo);
                        operationResult.setAllErrorInfo(errorInfos);
                    }
                    if (null != operateLog) {
                        operateLog.error(e);
                    }
                    return false;
                }

            }
        }
        // Reached on every path that neither returned early nor failed, including a callback run
        // or an empty record set, so success is marked even when no query ran.
        if (null != operationResult) {
            operationResult.setSuccess(true);
        }
        return false;
    }
}
