/*
 * Decides before an operation whether workflow participants must be assigned, either by querying
 * the workflow service or by reusing a wfAssignPersons answer already stored in the option.
 * validate skips on ignoreAssignPerson, a missing modeltypeforwf, or either callback flag.
 * Otherwise it fills wfOptionsMap from the service reply and copies procdefid and new process
 * definition details into the option. When assignment is needed it adds either a
 * batch-not-supported error or a marker message carrying the options as JSON. It then writes
 * wfAssignPersons and the pre-check flag, which later runs with the same option read back.
 */
package kd.bos.workflow.facade.validate;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.WfUtils;

/**
 * <p>
 * 校验操作是否需要指定参与人。需要指定时，单条数据写入标记并返回带参数的提示消息；批量时返回不支持批量提交的错误。
 * </p>
 */
@Deprecated
public class WfAssignPersonsValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(WfAssignPersonsValidator.class);

    /**
     * Serves both as the key the service sets in its reply and as the option variable that holds
     * the answer between runs.
     */
    private static final String WF_ASSIGN_PERSONS = "wfAssignPersons";
    /**
     * 需要指定参与人时返回消息的前缀
     */
    public static final String NEED_ASSIGN_MARKER = "wfneedassignpersons_";

    private static final String MODELTYPEFORWF ="modeltypeforwf";
    private static final String MODELTYPE ="modeltype";
    private static final String BYIDS ="byIds";
    private static final String SENSITIVE_FIELD_INFOS = "sensitiveFieldInfos";
    public static final String PRE_CHECKED_FLAG = "wfAssignPersonsPreChecked";
    public static final String NEED_ASSIGN_FLAG = "wfNeedAssignPersons";
    public static final String ASSIGN_OPTIONS_DATA = "wfAssignPersonsOptions";

    private MainEntityType mainEntityType;
    private String operationKey;
    /**
     * May be switched to true inside validate for list model types, and it stays true on this
     * instance afterwards.
     */
    private boolean invokeByIds;

    public WfAssignPersonsValidator(MainEntityType mainEntityType, String operationKey, boolean invokeByIds) {
        this.mainEntityType = mainEntityType;
        this.operationKey = operationKey;
        this.invokeByIds = invokeByIds;
    }

    @Override
    public void validate() {
        OperateOption option = getOption();
        if (null == option) {
            return;
        }

        // 设置了 ignoreAssignPerson 时跳过
        String ignoreAssignPerson = option.getVariables().get("ignoreAssignPerson");
        // Checked before modeltypeforwf here, the reverse of the remark validator's order; a blank
        // value or "false" in any case does not skip.
        if (null != ignoreAssignPerson && !ignoreAssignPerson.trim().isEmpty() && !"false".equalsIgnoreCase(ignoreAssignPerson)) {
            return;
        }

        // 未指定 modeltypeforwf 时跳过
        String modeType = option.getVariableValue(MODELTYPEFORWF, "");
        if ( WfUtils.isEmpty(modeType)){
            return;
        }

        // Any model type containing "list" switches to id-based calls.
        if ("list".equalsIgnoreCase(modeType) || modeType.contains("list")) {
            this.invokeByIds = true;
        }

        // 回调提交时跳过
		String wfassigncallbackflag = option.getVariables().get("wfassigncallbackflag");
		// parseBoolean accepts "true" in any letter case, unlike the exact match in the remark
		// validator.
		if (Boolean.parseBoolean(wfassigncallbackflag)) {
			return;
		}
		
        String isCallBackValidate = option.getVariables().get("wfsubmitremarkcallbackflag");
        if(Boolean.parseBoolean(isCallBackValidate)){
            return;
        }


        // Collects the reply's non-null entries as strings; it is serialized into the option and
        // the marker message when assignment is needed.
        Map<String, String> wfOptionsMap = new HashMap<String, String>(16);
        // The end of this method writes this variable, so on a later run with the same option the
        // service query is skipped. A stored "true" only counts again when procdefid is non-blank.
        // Anything else leaves the result empty and the flag becomes "false".
        String isWfAssignPerson = option.getVariables().get(WF_ASSIGN_PERSONS);
        Map<String, Object> wfAssignResult = new HashMap<String, Object>(16);

        // Computed before the branch because the batch check below needs the record count even
        // when a stored answer is reused.
        DynamicObject[] entities =extractDynamicObjects();
        if (StringUtils.isBlank(isWfAssignPerson)) {
            IWorkflowService workFlowService = ServiceFactory.getService(IWorkflowService.class);
            String entityId = "";
            DynamicObject model = null;
            Map<String, Object> wfVar = new HashMap<String, Object>();
            // Without records the service is still queried, with a null model and an empty entity
            // id.
            if (null != entities && entities.length > 0) {
                model = entities[0];
                if (null != mainEntityType) {
                    entityId = mainEntityType.getName();
                }
                if (this.invokeByIds && model.getPkValue() != null) {
                    wfVar.put(BYIDS, Boolean.TRUE);
                }
            }
            wfVar.put(MODELTYPE, modeType);
            wfVar.put("procdefid",option.getVariableValue("procdefid", ""));
            // Forwards the sensitive field JSON left in the option, such as the one the
            // sensitive-change facade writes, or an empty string.
            wfVar.put(SENSITIVE_FIELD_INFOS,option.getVariableValue(SENSITIVE_FIELD_INFOS, ""));
            // wfop_rejectbacktonode is added only when non-blank; otherwise the key is absent from
            // wfVar.
            String variableValue = option.getVariableValue("wfop_rejectbacktonode", "");
            if(StringUtils.isNotBlank(variableValue)){
                wfVar.put("wfop_rejectbacktonode",variableValue);
            }
            try {
                wfAssignResult =workFlowService.getWfAssignPersons(entityId, operationKey, model,wfVar);
                logger.info("WfAssignPersonsValidator wfAssignResult: " + wfAssignResult);
            } catch (Exception e1) {
                // On failure a non-blank message is reported on the first record and nothing is
                // written to the option, so neither wfAssignPersons nor the pre-check flag is set
                // and the next run queries again.
                String errorMsg = e1.getMessage();
                logger.debug("WfAssignPersonsValidator exception: " + errorMsg);
                if (null != errorMsg && errorMsg.trim().length() > 0 && null != this.dataEntities && this.dataEntities.length > 0) {
                    addMessage(this.dataEntities[0], "", errorMsg, ErrorLevel.Error);
                }
                return;
            }
            // A procdefid in the reply overwrites the option's value, and the stored-answer branch
            // later requires that value to be non-blank.
            if (null != wfAssignResult && wfAssignResult.containsKey("procdefid")) {
                Object addressedProcdefId = wfAssignResult.get("procdefid");
                if (addressedProcdefId != null) {
                    option.setVariableValue("procdefid", addressedProcdefId.toString());
                }
            }

            // The reply is copied only when wfAssignPersons is the Boolean TRUE; a string "true"
            // does not count.
            if (null != wfAssignResult && !wfAssignResult.isEmpty() && wfAssignResult.containsKey(WF_ASSIGN_PERSONS) && Boolean.TRUE.equals(wfAssignResult.get(WF_ASSIGN_PERSONS))) {

                Set<Map.Entry<String, Object>> entrySet = wfAssignResult.entrySet();
                if (null != entrySet) {
                    for (Map.Entry<String, Object> entry : entrySet) {
                        if (null == entry || null == entry.getValue()) {
                            continue;
                        }
                        wfOptionsMap.put(entry.getKey(), entry.getValue().toString());
                    }
                }

            }
            // New process definition details are copied only once, so an option that already holds
            // newprocessdefinitionid keeps its values. newschmeid is stored as null when it is
            // absent.
            if (null != wfAssignResult && wfAssignResult.containsKey("newprocessdefinitionid")) {
                if (!option.containsVariable("newprocessdefinitionid")) {
                    Object procDefintionId = wfAssignResult.get("newprocessdefinitionid");
                    if(procDefintionId != null) {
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
            // A stored "true" with a non-blank procdefid rebuilds a one-entry result, so
            // wfOptionsMap stays empty and the marker carries an empty options map.
            boolean isAllowNextPerson = Boolean.parseBoolean(isWfAssignPerson);
            if (isAllowNextPerson){
            	String procDefId = option.getVariables().get("procdefid");
            	if(StringUtils.isNotBlank(procDefId)){
            		wfAssignResult = new HashMap<String, Object>();
            		wfAssignResult.put(WF_ASSIGN_PERSONS, Boolean.TRUE);
            	}
            }
        }

        // Assignment with more than one record is refused as a batch. With one record or none the
        // flags are set, and the marker message is added only when a record exists.
        if (null != wfAssignResult && wfAssignResult.containsKey(WF_ASSIGN_PERSONS) && Boolean.TRUE.equals(wfAssignResult.get(WF_ASSIGN_PERSONS))) {
            if (null != entities && entities.length > 1) {
                String errMsg = ResManager.loadKDString("不支持批量提交，因为包含了需要指定参与人的单据。", "WfAssignPersonsFacade_0",
                        "bos-wf-facade", new Object[0]);
                if (null != this.dataEntities && this.dataEntities.length > 0) {
                    addMessage(this.dataEntities[0], "", errMsg, ErrorLevel.Error);
                }
            } else {
                // 标记需要指定参与人
                option.setVariableValue(NEED_ASSIGN_FLAG, "true");
                // 保存指定参与人参数
                option.setVariableValue(ASSIGN_OPTIONS_DATA, SerializationUtils.toJsonString(wfOptionsMap));
                if (null != this.dataEntities && this.dataEntities.length > 0) {
                    // The message text is the marker prefix followed by the options JSON, that is,
                    // wfneedassignpersons_ and then the serialized map.
                    String marker = NEED_ASSIGN_MARKER + SerializationUtils.toJsonString(wfOptionsMap);
                    addMessage(this.dataEntities[0], "", marker, ErrorLevel.Error);
                }
            }
        }
        // Null when no flag came back, recorded as "false". This value is what the wfAssignPersons
        // shortcut above reads on the next run.
        Object assignFlag = wfAssignResult != null ? wfAssignResult.get(WF_ASSIGN_PERSONS) : null;
        // 记录是否需要指定参与人，无结果时为 false
        option.setVariableValue(WF_ASSIGN_PERSONS, assignFlag == null ? "false" : assignFlag.toString());
        // 标记预检完成
        option.setVariableValue(PRE_CHECKED_FLAG, "true");
    }

    /**
     * Unwraps each extended entity into its DynamicObject in the same order, and returns null when
     * there are no records.
     */
    private DynamicObject[] extractDynamicObjects() {
        if (null == this.dataEntities || this.dataEntities.length == 0) {
            return null;
        }
        DynamicObject[] objs = new DynamicObject[this.dataEntities.length];
        for (int i = 0; i < this.dataEntities.length; i++) {
            objs[i] = this.dataEntities[i].getDataEntity();
        }
        return objs;
    }
}
