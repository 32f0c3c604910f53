/*
 * Decides whether an operation must stop so that the user can pick workflow participants.
 * wfAssignPersons wraps wfAssignPersonsResult in operate-log markers and turns a false answer into
 * code 6. wfAssignPersonsResult returns early on several option flags. Otherwise it either asks
 * IWorkflowService or trusts a caller-supplied wfAssignPersons flag, copies the service's answer
 * into the shared options map and the operation options, and marks the OperationResult as failed.
 * The options map comes from the caller, which serialises it after this class returns, so writes
 * here reach the operation result.
 */
package kd.bos.workflow.facade.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.facade.FacadeResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.WfUtils;

/**
 * 工作流指定参与者逻辑处理类
 */
public class WfAssignPersonsFacade {
    //上下文
    private OperateLog operateLog;
    private OperateOption option;
    private String operationKey;
    private OperationResult operationResult;
    private DynamicObject[] dataEntities;
    private MainEntityType mainEntityType;
    private boolean invokeByIds;
    /**
     * Caller-owned map written in place; values are stored as strings via toString.
     */
    private Map<String, String> wfOptionsMap;

    private Log logger = LogFactory.getLog(getClass());

    /**
     * Serves as both an option variable name and a key in the workflow service's result map.
     */
    private static final String WF_ASSIGN_PERSONS = "wfAssignPersons";
    private static final String MODELTYPEFORWF = "modeltypeforwf";
    private static final String IFMOB = "ifmob";
    private static final String MODELTYPE = "modeltype";
    private static final String BYIDS = "byIds";
    /**
     * 变更后敏感字信息
     */
    private static final String SENSITIVE_FIELD_INFOS = "sensitiveFieldInfos";

    //构造函数
    public WfAssignPersonsFacade(OperateLog operateLog, OperateOption option, String operationKey, OperationResult operationResult, DynamicObject[] dataEntities, MainEntityType mainEntityType, boolean invokeByIds, Map<String, String> wfOptionsMap) {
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
     * 检查是否需要指定参与人，需要时结果code置为6
     */
    public FacadeResult wfAssignPersons() {
        FacadeResult facadeResult = new FacadeResult();

        if (null != operateLog) {
            operateLog.beginMothed("wfAssignPersonsResult()", "GetWfAssignFacade.wfAssignPersonsResult() begin.");
        }

        boolean getWfAssignPersonsResult = wfAssignPersonsResult();

        if (null != operateLog) {
            operateLog.endMothed("wfAssignPersonsResult()", "GetWfAssignFacade.wfAssignPersonsResult() end.");
        }

        // False means participants must be assigned or the service call failed; true leaves the
        // result at its default code.
        if (!getWfAssignPersonsResult) {
            if (null != operateLog) {
                operateLog.endMothed("wfAssignPersons()", "GetWfAssignFacade.wfAssignPersons(): wfAssignPersons = false, return");
            }

            facadeResult.setCode(6);
        }

        return facadeResult;
    }

    @SuppressWarnings("unchecked")
    private boolean wfAssignPersonsResult() {
        // Without options there is nothing to check, so the operation proceeds.
        if (null == option) {
            return true;
        }

        // 如果已在 WfAssignPersonsValidator 中预检测过，跳过以避免重复
        String preChecked = option.getVariables().get("wfAssignPersonsPreChecked");
        if ("true".equals(preChecked)) {
            logger.debug("WfAssignPersonsFacade: skip, already pre-checked by WfAssignPersonsValidator");
            return true;
        }

        // 设置了忽略指定参与人时不检测
        String ignoreAssignPerson = option.getVariables().get("ignoreAssignPerson");
        // Any non-blank value other than "false" (case-insensitive) skips the check. For example,
        // "1" or "yes" skip it, while "FALSE" does not.
        if (null != ignoreAssignPerson && !ignoreAssignPerson.trim().isEmpty() && !"false".equalsIgnoreCase(ignoreAssignPerson)) {
            return true;
        }

        // Without a result object there is nowhere to report a need for assignment, so the check
        // is skipped.
        if (null == operationResult) {
            return true;
        }

        String modeType = option.getVariableValue(MODELTYPEFORWF, "");
        logger.debug("WfAssignPersonsFacade.wfAssignPersonsResult() modeTypeForWf: " + modeType);
        // An empty modeltypeforwf variable ends the check with success.
        if (WfUtils.isEmpty(modeType)) {
            return true;
        }

        // 回调打了标记过来说明不需要检测
        if (!Boolean.parseBoolean(option.getVariables().get("wfAssignCallbackFlag"))) {
            String isWfAssignPerson = option.getVariables().get(WF_ASSIGN_PERSONS);

            Map<String, Object> wfAssignResult = new HashMap(16);
            // A blank flag means the workflow service decides; any other value is read as the
            // caller's own answer in the else branch.
            if (StringUtils.isBlank(isWfAssignPerson)) {
                IWorkflowService workFlowService = ServiceFactory.getService(IWorkflowService.class);
                String entityId = "";
                DynamicObject model = null;
                Map<String, Object> wfVar = new HashMap();
                if (dataEntities != null && dataEntities.length > 0) {
                    // Only the first entity is sent to the service. entityId stays "" when no
                    // entity type is known, and the model stays null when there are no entities.
                    model = dataEntities[0];
                    if (null != mainEntityType) {
                        entityId = mainEntityType.getName();
                    }

                    // byIds is added only for id-based invocations whose first entity already has
                    // a primary key.
                    if (invokeByIds && model.getPkValue() != null) {
                        wfVar.put(BYIDS, Boolean.TRUE);
                    }
                }

                wfVar.put(MODELTYPE, modeType);
                wfVar.put("procdefid", option.getVariableValue("procdefid", ""));
                wfVar.put(SENSITIVE_FIELD_INFOS, option.getVariableValue(SENSITIVE_FIELD_INFOS, ""));
                String variableValue = option.getVariableValue("wfop_rejectbacktonode", "");
                if (StringUtils.isNotBlank(variableValue)) {
                    wfVar.put("wfop_rejectbacktonode", variableValue);
                }

                try {
                    // The result may carry wfAssignPersons, newprocessdefinitionid,
                    // addressbusinesskey and newschmeid, all read below.
                    wfAssignResult = workFlowService.getWfAssignPersons(entityId, operationKey, model, wfVar);
                    logger.info("WfAssignPersonsFacade.wfAssignPersonsResult() wfAssignResult: " + wfAssignResult);
                } catch (Exception e1) {
                    String errorMsg = e1.getMessage();
                    logger.debug("WfAssignPersonsFacade.wfAssignPersonsResult() exceptionMessage: " + errorMsg);
                    // A failure replaces all error infos and stops the operation. A blank message
                    // gives way to the exception's own text.
                    if (StringUtils.isBlank(errorMsg)) {
                        errorMsg = e1.toString();
                    }
                    List<OperateErrorInfo> errorInfos = new ArrayList();
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setLevel(ErrorLevel.Error);
                    errorInfo.setMessage(errorMsg);
                    errorInfos.add(errorInfo);
                    operationResult.setAllErrorInfo(errorInfos);
                    if (null != operateLog) {
                        operateLog.error(e1);
                    }

                    return false;
                }

                // Result entries are copied into the options map only when the service says
                // participants are needed. Entries with null values are dropped.
                if (null != wfAssignResult && !wfAssignResult.isEmpty()) {
                    Boolean needAssignPersons = (Boolean) wfAssignResult.get(WF_ASSIGN_PERSONS);
                    if (needAssignPersons) {
                        Set<Map.Entry<String, Object>> entrySet = wfAssignResult.entrySet();
                        if (null != entrySet) {
                            Iterator<Map.Entry<String, Object>> ite = entrySet.iterator();
                            if (null != ite) {
                                Map.Entry<String, Object> entry = null;
                                Object value = null;
                                while (ite.hasNext()) {
                                    entry = ite.next();
                                    if (null != entry) {
                                        value = entry.getValue();
                                        if (null != value) {
                                            wfOptionsMap.put(entry.getKey(), value.toString());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //新流程定义id
                    if (wfAssignResult.containsKey("newprocessdefinitionid") && !option.containsVariable("newprocessdefinitionid")) {
                        Object procDefintionId = wfAssignResult.get("newprocessdefinitionid");
                        if (procDefintionId != null) {
                            option.setVariableValue("newprocessdefinitionid", procDefintionId.toString());
                            option.setVariableValue("addressbusinesskey", wfAssignResult.get("addressbusinesskey").toString());
                            option.setVariableValue("newschmeid", wfAssignResult.get("newschmeid") == null ? null : wfAssignResult.get("newschmeid").toString());
                            wfOptionsMap.put("newprocessdefinitionid", procDefintionId.toString());
                            wfOptionsMap.put("addressbusinesskey", wfAssignResult.get("addressbusinesskey").toString());
                            wfOptionsMap.put("newschmeid", wfAssignResult.get("newschmeid") == null ? null : wfAssignResult.get("newschmeid").toString());
                        }
                    }

                }
            } else {
                // The caller-supplied flag counts only as "true" together with a non-blank
                // procdefid. Any other combination leaves wfAssignResult empty, so the check
                // passes.
                boolean isAllowNextPerson = Boolean.parseBoolean(isWfAssignPerson);
                if (isAllowNextPerson) {
                    String procDefId = option.getVariables().get("procdefid");
                    if (StringUtils.isNotBlank(procDefId)) {
                        wfAssignResult = new HashMap();
                        wfAssignResult.put(WF_ASSIGN_PERSONS, Boolean.TRUE);
                    }
                }
            }

            // For example, a result of {wfAssignPersons=true} with three entities reaches the
            // batch branch and ends with an error.
            if (null != wfAssignResult && Boolean.TRUE.equals(wfAssignResult.get(WF_ASSIGN_PERSONS))) {
                //批量提交且存在指定参与的不支持批量提交
                if (dataEntities == null || dataEntities.length <= 1) {
                    operationResult.setSuccess(false);
                    operationResult.setNeedWfAssignPersons(true);
                } else {
                    operationResult.setSuccess(false);
                    operationResult.setNeedWfAssignPersons(false);
                    List<OperateErrorInfo> errorInfos = new ArrayList();
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setLevel(ErrorLevel.Error);
                    errorInfo.setMessage(ResManager.loadKDString("不支持批量提交，因为包含了需要指定参与人的单据。", "WfAssignPersonsFacade_0", "bos-wf-facade", new Object[0]));
                    errorInfos.add(errorInfo);
                    operationResult.setAllErrorInfo(errorInfos);
                }

                // Both branches stop the operation, which the caller reports as code 6.
                return false;
            }
        }

        return true;
    }
}
