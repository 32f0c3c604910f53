/*
 * Plays the host for the tests: deploy registers an engine, bill, option and params build the
 * inputs the facade reads, release makes the post-operation pair of calls, and validate runs a
 * validator the way the host does. Each test deploys first, so the engine it registers is the one
 * its facade and validator calls reach.
 */
package kd.bos.workflow;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.facade.EntityFacadeForWorkflowImpl;
import kd.bos.workflow.service.WorkflowService;

/**
 * Plays the host's part for the tests: a fresh workflow engine, bills of the entity wf_bill, and the
 * params and validator data the host hands in.
 */
public final class WorkflowTestSupport {

    public static final MainEntityType BILL = new MainEntityType("wf_bill");

    private WorkflowTestSupport() {
    }

    /** Registers the given engine and deploys a wf_bill/submit process with these settings. */
    public static <E extends WorkflowService> E deploy(E engine, Object... settings) {
        // procdefid is put first, so a setting with the same key given by the caller overrides it.
        Map<String, Object> process = new HashMap<>();
        process.put("procdefid", "wf_bill_submit");
        // Settings come as key, value pairs: deploy(engine, "assignPersons", true) gives
        // {procdefid=wf_bill_submit, assignPersons=true}; an odd count throws
        // ArrayIndexOutOfBoundsException and a key that is not a String throws ClassCastException.
        for (int i = 0; i < settings.length; i += 2) {
            process.put((String) settings[i], settings[i + 1]);
        }
        engine.deployProcess("wf_bill", "submit", process);
        // Registered only after deployProcess, so the service callers find already has the
        // process.
        ServiceFactory.register(IWorkflowService.class, engine);
        return engine;
    }

    /** Registers an engine whose assign-persons query, or else its sensitive-field query, fails with this message. */
    public static void deployFailingEngine(String message, boolean inSensitiveQuery) {
        // Exactly one of the two queries throws and the other behaves as the plain engine, so a
        // failure is pinned to one check: (null, true) makes only getSensitiveFieldInfo throw an
        // IllegalStateException with no message.
        deploy(new WorkflowService() {
            @Override
            public Map<String, Object> getWfAssignPersons(String entityNumber, String operationKey, DynamicObject model, Map<String, Object> variables) {
                if (inSensitiveQuery) {
                    return super.getWfAssignPersons(entityNumber, operationKey, model, variables);
                }
                throw new IllegalStateException(message);
            }

            @Override
            public Map<String, Object> getSensitiveFieldInfo(String entityNumber, DynamicObject[] dataEntities, String operationKey, Map<String, Object> variables, String nodeType, boolean flag) {
                if (!inSensitiveQuery) {
                    return super.getSensitiveFieldInfo(entityNumber, dataEntities, operationKey, variables, nodeType, flag);
                }
                throw new IllegalStateException(message);
            }
        });
    }

    public static DynamicObject bill(long id) {
        DynamicObject bill = new DynamicObject(BILL);
        // The id is the primary key, so bill(7) becomes business key "7".
        bill.set("id", id);
        bill.set("amount", 100);
        return bill;
    }

    /**
     * Variables come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    public static OperateOption option(String... variables) {
        OperateOption option = new OperateOption();
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return option;
    }

    public static Map<String, Object> params(String operationKey, OperateOption option, DynamicObject... bills) {
        Map<String, Object> params = new HashMap<>();
        params.put("operateLog", new OperateLog());
        params.put("option", option);
        params.put("operationKey", operationKey);
        params.put("operationResult", new OperationResult());
        params.put("dataEntities", bills);
        params.put("mainEntityType", BILL);
        // "objs" is set as well, so the same map serves doExecute and callOperation.
        params.put("objs", bills);
        return params;
    }

    /** Submits the bills as the host does after the operation, which starts their processes. */
    public static void release(DynamicObject... bills) {
        // Both calls run on the calling thread, which the thread-held job messages require;
        // option() carries no variables, whatever option the test used elsewhere.
        EntityFacadeForWorkflowImpl facade = new EntityFacadeForWorkflowImpl();
        facade.callOperation(params("submit", option(), bills));
        facade.afterRelease();
    }

    /**
     * Each bill is wrapped the way the host passes it; the fixed operation name "提交" is why
     * withdraw messages in the tests end in "不能提交。", and the validator is returned so its messages
     * can be read.
     */
    public static <V extends AbstractValidator> V validate(V validator, OperateOption option, DynamicObject... bills) {
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills[i]);
        }
        validator.setOption(option);
        validator.setDataEntities(dataEntities);
        validator.setOperationName("提交");
        validator.validate();
        return validator;
    }
}
