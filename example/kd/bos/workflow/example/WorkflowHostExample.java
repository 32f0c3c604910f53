// The start: one short example that plays the host platform's part for each job of the module,
// on the stand-ins in stubs/.
package kd.bos.workflow.example;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.facade.FacadeResult;
import kd.bos.service.ServiceFactory;
import kd.bos.service.operation.UnSubmit;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.attachment.WfAttachHandle;
import kd.bos.workflow.engine.impl.WfSecureUrlParam;
import kd.bos.workflow.engine.impl.util.SecureGuestUrlUtil;
import kd.bos.workflow.facade.EntityFacadeForWorkflowImpl;
import kd.bos.workflow.facade.validate.InProcessValidator;
import kd.bos.workflow.facade.validate.SubmitRemarkValidator;
import kd.bos.workflow.facade.validate.WfAssignPersonsValidator;
import kd.bos.workflow.service.WfJobThreadTruck;
import kd.bos.workflow.service.WorkflowService;

/**
 * Runs each job of the module in the order a host uses them, all on one thread, printing what
 * every step returns. The steps share the deployed process, the bill and the thread-held job
 * messages, so they cannot be freely reordered: the release must follow callOperation, and the
 * resubmit and unsubmit need the process it starts.
 */
public class WorkflowHostExample {

    public static void main(String[] args) throws Exception {
        // 1. A user logs in, and one process is deployed for the submit of the entity wf_bill.
        RequestContext.get().setCurrUserId(1001L);
        // User 1001 is also the owner checked by the user-bound attachment link at the end.
        RequestContext.get().setClient("web");
        // The tests show what three settings do: assignPersons makes submit ask for persons, a
        // change to a field listed in sensitiveFields while in process opens the sensitive-field
        // page, and canWithdraw false makes the withdraw check refuse.
        Map<String, Object> settings = new HashMap<>();
        settings.put("procdefid", "wf_bill_submit_v1");
        settings.put("assignPersons", true);
        settings.put("sensitiveFields", Collections.singletonList("amount"));
        settings.put("remarkEnabled", true);
        settings.put("remarkRequired", true);
        settings.put("canWithdraw", false);
        ((WorkflowService) ServiceFactory.getService(IWorkflowService.class)).deployProcess("wf_bill", "submit", settings);
        System.out.println("user 1001 logged in; process deployed for wf_bill/submit: " + settings);

        // The bill's "id" is its primary key, so the workflow knows it by the business key "5001".
        MainEntityType billType = new MainEntityType("wf_bill");
        DynamicObject bill = new DynamicObject(billType);
        bill.set("id", 5001L);
        bill.set("amount", 100);
        // The validators take ExtendedDataEntity wrappers, while the facade takes the bare
        // DynamicObject.
        ExtendedDataEntity[] dataEntities = { new ExtendedDataEntity(bill) };

        // 2. Submit: the operation's validators, then the lifecycle facade.
        OperateOption option = new OperateOption();
        option.setVariableValue("modeltypeforwf", "bill");
        // All three checks run on the same option in turn; "提交" is the operation name their
        // messages insert.
        validate("WfAssignPersonsValidator", new WfAssignPersonsValidator(billType, "submit", false), option, dataEntities, "提交");
        validate("SubmitRemarkValidator", new SubmitRemarkValidator(billType, "submit", false), option, dataEntities, "提交");
        // Run once here, before any process starts, and again after afterRelease, so the two
        // printed message lists can be compared.
        validate("InProcessValidator", new InProcessValidator(), option, dataEntities, "提交");

        // One facade instance serves submit, release and unsubmit.
        EntityFacadeForWorkflowImpl facade = new EntityFacadeForWorkflowImpl();
        // A fresh option: the facade's own check, not skipped by the validators' pre-check mark.
        OperateOption submitOption = new OperateOption();
        submitOption.setVariableValue("modeltypeforwf", "bill");
        // The map is kept so the next step can add "objs" to it and reuse it.
        Map<String, Object> params = params("submit", billType, submitOption, bill);
        // With assignPersons on and a single bill, the tests expect code 6, a failed operation
        // result with needWfAssignPersons set, and WF_OPTIONS holding procdefid and
        // wfAssignPersons.
        execute(facade, params);

        // 3. After the operation: queue the job messages, release them, and check again.
        params.put("objs", new DynamicObject[] { bill });
        // callOperation reads "objs", not "dataEntities", and only queues messages in the thread's
        // "wfJobMsg" map, held as a Map keyed by primary key, which is why the cast below works.
        facade.callOperation(params);
        System.out.println("callOperation queued job messages for: " + ((Map<?, ?>) WfJobThreadTruck.get("wfJobMsg")).keySet());
        // Must run on the thread that called callOperation, since the messages live in a
        // ThreadLocal; the tests show it starts the processes and removes "wfJobMsg", so the next
        // line prints false.
        facade.afterRelease();
        System.out.println("afterRelease sent them; wfJobMsg still held: " + WfJobThreadTruck.exists("wfJobMsg"));
        validate("InProcessValidator", new InProcessValidator(), option, dataEntities, "提交");

        // A sensitive field changed while in process: the facade asks to open the sensitive-field page.
        bill.set("amount", 250);
        // amount went from 100 to 250 and is a sensitive field of a bill now in process, so the
        // facade writes sensitiveFieldInfos and openSensitiveFieldPage into this option, which is
        // why it is kept in a variable and read back.
        OperateOption resubmitOption = new OperateOption();
        resubmitOption.setVariableValue("ignoreassignperson", "false");
        execute(facade, params("submit", billType, resubmitOption, bill));
        System.out.println("  option sensitiveFieldInfos: " + resubmitOption.getVariableValue("sensitiveFieldInfos", null));

        // 4. Unsubmit: the facade adds the withdraw check, which the host then runs.
        Map<String, Object> unsubmitParams = params("unsubmit", billType, new OperateOption(), bill);
        // The list belongs to the caller; addDefaultValidator appends to it in place.
        List<AbstractValidator> validators = new ArrayList<>();
        unsubmitParams.put("validators", validators);
        unsubmitParams.put("operateMetaMap", new HashMap<String, Object>());
        // The owner decides whether the check is added: the tests show UnSubmit gets it and other
        // owners get a null result.
        unsubmitParams.put("owner", new UnSubmit());
        FacadeResult added = facade.addDefaultValidator(unsubmitParams);
        System.out.println("addDefaultValidator success=" + added.isSuccess() + ", validators: " + validators.get(0).getClass().getSimpleName());
        // With canWithdraw false and the bill in process, the check adds one error naming the
        // operation: "单据所在流程不允许撤回，不能撤销提交。".
        validate("WfCanWithdrawValidator", validators.get(0), option, dataEntities, "撤销提交");

        // 5. Secure attachment links.
        String download = URLEncoder.encode("/attachment/download.do?path=/wf_bill/5001/invoice.pdf&kdedcba=1", "UTF-8");
        // The tests expect a guest link to resolve to the decoded path parameter, here
        // "/wf_bill/5001/invoice.pdf", and a link of user 1001 to resolve to its path while 1001
        // is the current user.
        String guestLink = SecureGuestUrlUtil.saveWfSecureUrlParam(new WfSecureUrlParam(download, null, true));
        String ownLink = SecureGuestUrlUtil.saveWfSecureUrlParam(new WfSecureUrlParam("/wf_bill/5001/contract.pdf", "1001", false));
        // A link of another user and an id never saved are both refused with an exception, which
        // the helper prints.
        String otherLink = SecureGuestUrlUtil.saveWfSecureUrlParam(new WfSecureUrlParam("/wf_bill/5001/salary.pdf", "2002", false));
        attachment("guest link", guestLink);
        attachment("link of user 1001", ownLink);
        attachment("link of user 2002", otherLink);
        attachment("unknown id", "no-such-id");
    }

    /**
     * The keys the facade reads; a fresh OperateLog and OperationResult per call keep the outcomes
     * of separate calls apart.
     */
    private static Map<String, Object> params(String operationKey, MainEntityType type, OperateOption option, DynamicObject... dataEntities) {
        Map<String, Object> params = new HashMap<>();
        params.put("operateLog", new OperateLog());
        params.put("option", option);
        params.put("operationKey", operationKey);
        params.put("operationResult", new OperationResult());
        params.put("dataEntities", dataEntities);
        params.put("mainEntityType", type);
        return params;
    }

    /**
     * The outcome is read back from params because doExecute writes it into the OperationResult
     * the caller supplied, not into its return value.
     */
    private static void execute(EntityFacadeForWorkflowImpl facade, Map<String, Object> params) {
        FacadeResult facadeResult = facade.doExecute(params);
        OperationResult result = (OperationResult) params.get("operationResult");
        System.out.println("doExecute code=" + facadeResult.getCode() + "; operation success=" + result.isSuccess()
                + ", needWfAssignPersons=" + result.isNeedWfAssignPersons() + ", errors=" + result.getAllErrorInfo()
                + ", WF_OPTIONS=" + result.getCustomData().get("WF_OPTIONS"));
    }

    /**
     * Sets option, data and operation name before validate, as the host does; the messages stay on
     * the validator, so each check gets a new instance.
     */
    private static void validate(String name, AbstractValidator validator, OperateOption option, ExtendedDataEntity[] dataEntities, String operationName) {
        validator.setOption(option);
        validator.setDataEntities(dataEntities);
        validator.setOperationName(operationName);
        validator.validate();
        System.out.println(name + " messages: " + validator.getMessages());
    }

    private static void attachment(String name, String wfAttachId) {
        // Every other request method answers null; the && order keeps args, which is null for
        // methods without parameters, from being indexed except for getParameter.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "wfAttachId".equals(args[0]) ? wfAttachId : null);
        // A refusal is thrown, so it is caught and printed, letting the remaining links still be
        // tried.
        try {
            System.out.println("WfAttachHandle, " + name + ": " + new WfAttachHandle().handler(request));
        } catch (Exception e) {
            System.out.println("WfAttachHandle, " + name + ": refused, " + e.getMessage());
        }
    }
}
