/*
 * Before a submit, asks the workflow service whether a remark must be collected, and signals the
 * answer through option variables and a coded error on the first record. validate runs its skips
 * in a fixed order: callback flags, missing modeltypeforwf, ignoreAssignPerson, more than one
 * record, then a mobile client. After the service query it sets wfsubmitremarkprechecked to true.
 * When remarks are enabled it also sets wfNeedSubmitRemark and wfsubmitremarkrequired and adds a
 * message whose text is a required or optional key. extractDynamicObjects unwraps the extended
 * entities for the query.
 */
package kd.bos.workflow.facade.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;

/**
 * 提交备注校验器
 *
 * @Description 校验提交时是否需要填写备注
 */
@Deprecated
public class SubmitRemarkValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(SubmitRemarkValidator.class);

    /* ===== 常量 ===== */
    public static final String CALLBACK_FLAG = "wfsubmitremarkcallbackflag";
    public static final String REMARK_TEXT = "wf_submitremark";
    /**
     * validate writes this flag, REMARK_REQUIRED_FLAG and PRE_CHECKED_FLAG; CALLBACK_FLAG is the
     * only constant here that it reads.
     */
    public static final String NEED_REMARK_FLAG = "wfNeedSubmitRemark";
    public static final String REMARK_REQUIRED_FLAG = "wfsubmitremarkrequired";
    public static final String PRE_CHECKED_FLAG = "wfsubmitremarkprechecked";

    public static final String NEED_SUBMIT_REMARK = "needSubmitRemark";
    public static final String REMARK_REQUIRED = "submitRemarkRequired";

    private static final String MODELTYPEFORWF = "modeltypeforwf";

    private MainEntityType mainEntityType;
    private String operationKey;
    /**
     * May be switched to true inside validate when the model type mentions list, and it stays true
     * on this instance for later calls.
     */
    private boolean invokeByIds;

    public SubmitRemarkValidator(MainEntityType mainEntityType, String operationKey, boolean invokeByIds) {
        this.mainEntityType = mainEntityType;
        this.operationKey = operationKey;
        this.invokeByIds = invokeByIds;
    }

    @Override
    public void validate() {
        OperateOption option = getOption();
        if (option == null) {
            return;
        }

        // 1. 回调提交时跳过
        if ("true".equals(option.getVariables().get(CALLBACK_FLAG)) || "true".equals(option.getVariables().get("wfassigncallbackflag"))) {
            return;
        }

        // 2. 未指定 modeltypeforwf 时跳过，列表调用按 id 处理
        String modeType = option.getVariableValue(MODELTYPEFORWF, "");
        if (WfUtils.isEmpty(modeType)) {
            return;
        }
        // Any model type containing "list", such as "billlist", forces id-based invocation; the
        // equalsIgnoreCase test only adds case variants of plain "list".
        if ("list".equalsIgnoreCase(modeType) || modeType.contains("list")) {
            this.invokeByIds = true;
        }

        // 3. 设置了 ignoreAssignPerson 时跳过
        String ignoreAssignPerson = option.getVariables().get("ignoreAssignPerson");
        // A blank value or "false" in any case means not set; any other value, such as "1", skips
        // the check.
        if (null != ignoreAssignPerson && !ignoreAssignPerson.trim().isEmpty() && !"false".equalsIgnoreCase(ignoreAssignPerson)) {
            return;
        }

        // 4. 批量操作跳过
        DynamicObject[] entities = extractDynamicObjects();
        // Bulk and mobile skips still record the pre-check flag, unlike the earlier skips.
        if (entities != null && entities.length > 1) {
            option.setVariableValue(PRE_CHECKED_FLAG, "true");
            return;
        }

        // 5. 移动端跳过
        String terminal = RequestContext.get().getClient();
        // The client name is compared, ignoring case, against both spellings.
        if ("mobile".equalsIgnoreCase(terminal) || "mob".equalsIgnoreCase(terminal)) {
            option.setVariableValue(PRE_CHECKED_FLAG, "true");
            return;
        }

        // 6. 查询提交备注参数
        boolean remarkEnabled = false;
        boolean remarkRequired = false;
        try {
            WorkflowService workFlowService = (WorkflowService) ServiceFactory.getService(IWorkflowService.class);
            String entityId = (this.mainEntityType != null) ? this.mainEntityType.getName() : "";

            DynamicObject model = null;
            // Only the first record is sent; with more than one record the method has already
            // returned.
            if (entities != null && entities.length > 0) {
                model = entities[0];
            }

            Map<String, Object> param = new HashMap<String, Object>(4);
            param.put("modeltype", modeType);
            param.put("procdefid", option.getVariableValue("procdefid", ""));
            param.put("operationKey", operationKey);
            // byIds is sent only when the first record has a primary key; otherwise the key is
            // left out rather than set to false.
            if (this.invokeByIds && model != null && model.getPkValue() != null) {
                param.put("byIds", Boolean.TRUE);
            }

            Map<String, Object> result = workFlowService.getSubmitRemarkConfig(entityId, operationKey, model, param);
            if (result != null) {
                Object enabledObj = result.get("enabled");
                // Accepts a Boolean true or any value whose text is "true" in any case; null
                // becomes the text "null" and reads as false.
                remarkEnabled = Boolean.TRUE.equals(enabledObj) || "true".equalsIgnoreCase(String.valueOf(enabledObj));

                Object requiredObj = result.get("required");
                remarkRequired = Boolean.TRUE.equals(requiredObj) || "true".equalsIgnoreCase(String.valueOf(requiredObj));
            }
        } catch (Exception e) {
            // A failed query is only logged. Both flags stay false, so the run still ends as
            // pre-checked with no remark requested.
            logger.warn("SubmitRemarkValidator: failed to query remark param", e);
        }

        // 查询完成，标记预检完成
        option.setVariableValue(PRE_CHECKED_FLAG, "true");

        if (!remarkEnabled) {
            return;
        }

        // 7. 注册变量
        option.setVariableValue(NEED_REMARK_FLAG, "true");
        option.setVariableValue(REMARK_REQUIRED_FLAG, String.valueOf(remarkRequired));

        // 8. 返回错误消息
        if (this.dataEntities != null && this.dataEntities.length > 0) {
            // The message text is a key rather than readable text; a required remark, for example,
            // yields "wfNeedSubmitRemark_required" at error level.
            String remarkMsg = remarkRequired ? "wfNeedSubmitRemark_required" : "wfNeedSubmitRemark_optional";
            addMessage(this.dataEntities[0], "", remarkMsg, ErrorLevel.Error);
        }
    }

    private DynamicObject[] extractDynamicObjects() {
        if (this.dataEntities == null || this.dataEntities.length == 0) {
            return null;
        }
        DynamicObject[] objs = new DynamicObject[this.dataEntities.length];
        for (int i = 0; i < this.dataEntities.length; i++) {
            objs[i] = this.dataEntities[i].getDataEntity();
        }
        return objs;
    }
}
