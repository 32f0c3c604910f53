/*
 * Drives EntityFacadeForWorkflowImpl through the host's calls against an engine each test deploys,
 * reading the outcome from the OperationResult and option the facade writes into, plus the code on
 * its FacadeResult. The tests share process-wide state, namely the registered engine, the
 * thread-held wfJobMsg map and a system property, so the test that switches the property off
 * restores it in finally.
 */
package kd.bos.workflow.facade;

import static kd.bos.workflow.WorkflowTestSupport.bill;
import static kd.bos.workflow.WorkflowTestSupport.deploy;
import static kd.bos.workflow.WorkflowTestSupport.deployFailingEngine;
import static kd.bos.workflow.WorkflowTestSupport.option;
import static kd.bos.workflow.WorkflowTestSupport.params;
import static kd.bos.workflow.WorkflowTestSupport.release;
import static kd.bos.workflow.WorkflowTestSupport.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IEntityOperateService;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.facade.FacadeResult;
import kd.bos.service.operation.UnSubmit;
import kd.bos.workflow.facade.validate.WfAssignPersonsValidator;
import kd.bos.workflow.service.WfJobThreadTruck;
import kd.bos.workflow.service.WorkflowService;

class EntityFacadeForWorkflowImplTest {

    /**
     * JUnit 5 makes a new test instance per test method by default, so each test gets its own
     * facade.
     */
    private final EntityFacadeForWorkflowImpl facade = new EntityFacadeForWorkflowImpl();

    private static OperationResult resultOf(Map<String, Object> params) {
        return (OperationResult) params.get("operationResult");
    }

    @Test
    void doExecuteAsksForAssignedPersonsOnlyWhenTheProcessNeedsThem() {
        deploy(new WorkflowService(), "assignPersons", true);
        Map<String, Object> params = params("submit", option("modeltypeforwf", "bill"), bill(1));
        FacadeResult facadeResult = facade.doExecute(params);
        // For one bill that needs persons the FacadeResult has code 6 and reports success, while
        // the operation result fails with needWfAssignPersons set and WF_OPTIONS holding procdefid
        // and the flag as the string "true".
        assertEquals(6, facadeResult.getCode());
        assertTrue(facadeResult.isSuccess());
        assertTrue(resultOf(params).isNeedWfAssignPersons());
        assertFalse(resultOf(params).isSuccess());
        assertEquals("{\"procdefid\":\"wf_bill_submit\",\"wfAssignPersons\":\"true\"}", resultOf(params).getCustomData().get("WF_OPTIONS"));

        // No process is deployed for "audit": code 3, the operation succeeds and WF_OPTIONS is
        // "{}".
        params = params("audit", option("modeltypeforwf", "bill"), bill(1));
        facadeResult = facade.doExecute(params);
        assertEquals(3, facadeResult.getCode());
        assertTrue(resultOf(params).isSuccess());
        assertFalse(resultOf(params).isNeedWfAssignPersons());
        assertEquals("{}", resultOf(params).getCustomData().get("WF_OPTIONS"));
    }

    @Test
    void callOperationThenAfterReleaseStartsTheProcess() {
        WorkflowService engine = deploy(new WorkflowService());
        // callOperation only queues; bill 7 is not in process until afterRelease has run on this
        // thread.
        facade.callOperation(params("submit", option(), bill(7)));
        assertTrue(WfJobThreadTruck.exists("wfJobMsg"));
        assertFalse(engine.isInProcess("7"));

        facade.afterRelease();
        assertTrue(engine.isInProcess("7"));
        assertFalse(WfJobThreadTruck.exists("wfJobMsg"));
    }

    @Test
    void unsubmitGetsTheWithdrawCheckAndOtherOperationsDoNot() {
        // Releasing bill 8 first puts it in process, so the withdraw check has a process that
        // refuses.
        deploy(new WorkflowService(), "canWithdraw", false);
        DynamicObject bill = bill(8);
        release(bill);
        List<AbstractValidator> validators = new ArrayList<>();
        Map<String, Object> params = params("unsubmit", option(), bill);
        params.put("validators", validators);
        params.put("owner", new UnSubmit());
        assertTrue(facade.addDefaultValidator(params).isSuccess());
        assertEquals(1, validators.size());
        List<OperateErrorInfo> messages = validate(validators.get(0), option(), bill).getMessages();
        // The operation name "提交" comes from the validate helper, not from the unsubmit operation.
        assertEquals("单据所在流程不允许撤回，不能提交。", messages.get(0).getMessage());

        // Any owner other than UnSubmit gets null back, not a failed result.
        params.put("owner", new IEntityOperateService() { });
        assertNull(facade.addDefaultValidator(params));
    }

    @Test
    void batchNeedingPersonsIsRefused() {
        deploy(new WorkflowService(), "assignPersons", true);
        // Two bills needing persons cannot be handled as a batch: no person request is raised, an
        // error is recorded instead, with the same code 6.
        Map<String, Object> params = params("submit", option("modeltypeforwf", "bill"), bill(1), bill(2));
        assertEquals(6, facade.doExecute(params).getCode());
        assertFalse(resultOf(params).isNeedWfAssignPersons());
        assertEquals("不支持批量提交，因为包含了需要指定参与人的单据。", resultOf(params).getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void sensitiveChangeInProcessOpensTheSensitiveFieldPage() {
        deploy(new WorkflowService(), "sensitiveFields", Collections.singletonList("amount"));
        DynamicObject bill = bill(3);
        // The first submit and release put bill 3 in process; amount then goes from 100 to 200
        // while it is in process.
        facade.doExecute(params("submit", option(), bill));
        release(bill);
        bill.set("amount", 200);

        OperateOption option = option("ignoreassignperson", "false");
        Map<String, Object> params = params("submit", option, bill);
        assertEquals(6, facade.doExecute(params).getCode());
        // The change key joins "wfsensitive_" and the bill id, 3 here.
        String info = "{\"params\":{\"changkey\":\"wfsensitive_3\"},\"isSensitiveChange\":true}";
        assertEquals(info, option.getVariableValue("sensitiveFieldInfos", null));
        assertEquals("true", option.getVariableValue("openSensitiveFieldPage", null));
        assertTrue(resultOf(params).getCustomData().get("WF_OPTIONS").contains("openSensitiveFieldPage"));
    }

    @Test
    void serviceFailureReplacesTheErrors() {
        deployFailingEngine("流程服务不可用", false);
        Map<String, Object> params = params("submit", option("modeltypeforwf", "bill"), bill(1));
        // An error already present beforehand shows that a service failure replaces the errors:
        // afterwards exactly one remains.
        resultOf(params).getAllErrorInfo().add(new OperateErrorInfo());
        assertEquals(6, facade.doExecute(params).getCode());
        assertEquals(1, resultOf(params).getAllErrorInfo().size());
        assertEquals("流程服务不可用", resultOf(params).getAllErrorInfo().get(0).getMessage());

        // A failure without a message is reported too, by either check.
        deployFailingEngine(null, false);
        params = params("submit", option("modeltypeforwf", "bill"), bill(1));
        assertEquals(6, facade.doExecute(params).getCode());
        // Without a message, the exception's class name is reported instead.
        assertEquals("java.lang.IllegalStateException", resultOf(params).getAllErrorInfo().get(0).getMessage());

        deployFailingEngine(null, true);
        // The assign-persons query behaves normally in this engine, so the reported error comes
        // from the sensitive-field query.
        params = params("submit", option(), bill(1));
        facade.doExecute(params);
        assertEquals("java.lang.IllegalStateException", resultOf(params).getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void assignCheckIsSkippedForCallbacksIgnoreFlagAndPreCheckedOptions() {
        deploy(new WorkflowService(), "assignPersons", true);
        // Running the validator on this option marks it as pre-checked, which the last case of the
        // array relies on.
        OperateOption preChecked = option("modeltypeforwf", "bill");
        validate(new WfAssignPersonsValidator(null, "submit", false), preChecked, bill(1));
        // Each option leaves the assign check out, so every one gets code 3 and no person request.
        OperateOption[] skipped = {
            option("modeltypeforwf", "bill", "wfassigncallbackflag", "true"),
            option("modeltypeforwf", "bill", "ignoreAssignPerson", "yes"),
            option("wfAssignPersons", "true", "procdefid", "wf_bill_submit"),
            preChecked,
        };
        for (OperateOption option : skipped) {
            Map<String, Object> params = params("submit", option, bill(1));
            assertEquals(3, facade.doExecute(params).getCode());
            assertFalse(resultOf(params).isNeedWfAssignPersons());
        }
    }

    @Test
    void nothingRunsWhenWorkflowIsSwitchedOff() {
        deploy(new WorkflowService(), "assignPersons", true);
        // The property is read on each call, so switching it after deploy is enough: both calls
        // return null and nothing is written into the custom data.
        System.setProperty("wf.canRunWorkflow", "false");
        try {
            Map<String, Object> params = params("submit", option("modeltypeforwf", "bill"), bill(1));
            params.put("owner", new UnSubmit());
            assertNull(facade.doExecute(params));
            assertNull(facade.addDefaultValidator(params));
            assertTrue(resultOf(params).getCustomData().isEmpty());
        } finally {
            // Cleared in finally so the tests after this one, in the same JVM, see workflow on
            // again.
            System.clearProperty("wf.canRunWorkflow");
        }
    }
}
