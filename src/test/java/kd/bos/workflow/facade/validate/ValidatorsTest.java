/*
 * Checks the three submit validators: each test deploys workflow settings, builds bills and an
 * OperateOption, runs one validator through validate, and then checks the messages it records and
 * the option variables it leaves behind. Primary keys come from bill(n), so bill(1) is reported
 * with key 1L. RequestContext is held per thread, so a client set in one test would carry over
 * into the next test on the same thread unless it is reset.
 */
package kd.bos.workflow.facade.validate;

import static kd.bos.workflow.WorkflowTestSupport.BILL;
import static kd.bos.workflow.WorkflowTestSupport.bill;
import static kd.bos.workflow.WorkflowTestSupport.deploy;
import static kd.bos.workflow.WorkflowTestSupport.deployFailingEngine;
import static kd.bos.workflow.WorkflowTestSupport.option;
import static kd.bos.workflow.WorkflowTestSupport.release;
import static kd.bos.workflow.WorkflowTestSupport.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.workflow.service.WorkflowService;

class ValidatorsTest {

    /**
     * Clears the client after every test, because one test sets it to "mobile", and
     * RequestContext.get() returns the same thread-local context to later tests.
     */
    @AfterEach
    void resetClient() {
        RequestContext.get().setClient(null);
    }

    @Test
    void inProcessValidatorRefusesDocumentsInProcess() {
        deploy(new WorkflowService());
        DynamicObject inProcess = bill(1);
        // After release, the bill must count as in process. bill(2) is never released, so exactly
        // one message is expected, and it must carry key 1.
        release(inProcess);
        // The in-process bill is passed second, so the message has to be matched to its entity and
        // not to its place in the array.
        List<OperateErrorInfo> messages = validate(new InProcessValidator(), option(), bill(2), inProcess).getMessages();
        assertEquals(1, messages.size());
        assertEquals(1L, messages.get(0).getPkValue());
        assertEquals("单据已在流程中流转，不能提交。", messages.get(0).getMessage());
    }

    @Test
    void submitRemarkValidatorAsksForARequiredRemark() {
        deploy(new WorkflowService(), "remarkEnabled", true, "remarkRequired", true);
        OperateOption option = option("modeltypeforwf", "bill");
        List<OperateErrorInfo> messages = validate(new SubmitRemarkValidator(BILL, "submit", false), option, bill(1)).getMessages();
        // The expected text is the bare key, not a translated sentence.
        assertEquals("wfNeedSubmitRemark_required", messages.get(0).getMessage());
        assertEquals(1L, messages.get(0).getPkValue());
        // Option variables hold strings, so the flag is compared with "true" and not with a
        // boolean.
        assertEquals("true", option.getVariableValue(SubmitRemarkValidator.REMARK_REQUIRED_FLAG, null));
    }

    @Test
    void assignPersonsValidatorMarksTheNeedWithItsOptions() {
        deploy(new WorkflowService(), "assignPersons", true);
        OperateOption option = option("modeltypeforwf", "bill");
        List<OperateErrorInfo> messages = validate(new WfAssignPersonsValidator(BILL, "submit", false), option, bill(1)).getMessages();
        String options = "{\"procdefid\":\"wf_bill_submit\",\"wfAssignPersons\":\"true\"}";
        // The message is the marker followed by the same JSON that is stored under
        // ASSIGN_OPTIONS_DATA, so a caller can read the options from either place.
        assertEquals(WfAssignPersonsValidator.NEED_ASSIGN_MARKER + options, messages.get(0).getMessage());
        assertEquals("true", option.getVariableValue(WfAssignPersonsValidator.NEED_ASSIGN_FLAG, null));
        assertEquals(options, option.getVariableValue(WfAssignPersonsValidator.ASSIGN_OPTIONS_DATA, null));
        assertEquals("true", option.getVariableValue(WfAssignPersonsValidator.PRE_CHECKED_FLAG, null));
    }

    @Test
    void assignPersonsValidatorRefusesABatch() {
        deploy(new WorkflowService(), "assignPersons", true);
        OperateOption option = option("modeltypeforwf", "bill");
        // Two bills that both need assigned persons give one batch refusal, not a message for each
        // bill, and the need flag stays unset.
        List<OperateErrorInfo> messages = validate(new WfAssignPersonsValidator(BILL, "submit", false), option, bill(1), bill(2)).getMessages();
        assertEquals(1, messages.size());
        assertEquals("不支持批量提交，因为包含了需要指定参与人的单据。", messages.get(0).getMessage());
        assertFalse(option.containsVariable(WfAssignPersonsValidator.NEED_ASSIGN_FLAG));
    }

    @Test
    void assignPersonsValidatorReportsAServiceFailureOnTheFirstEntity() {
        deployFailingEngine("流程服务不可用", false);
        OperateOption option = option("modeltypeforwf", "bill");
        // The engine's failure text is reported once, on the first bill, and PRE_CHECKED_FLAG
        // stays unset, so a check that failed is never marked as done.
        List<OperateErrorInfo> messages = validate(new WfAssignPersonsValidator(BILL, "submit", false), option, bill(1), bill(2)).getMessages();
        assertEquals(1, messages.size());
        assertEquals(1L, messages.get(0).getPkValue());
        assertEquals("流程服务不可用", messages.get(0).getMessage());
        assertFalse(option.containsVariable(WfAssignPersonsValidator.PRE_CHECKED_FLAG));
    }

    @Test
    void validatorsSkipCallbacksIgnoreFlagMobileClientsAndWorkflowCalls() {
        deploy(new WorkflowService(), "assignPersons", true, "remarkEnabled", true);
        // Each option carries either a callback flag or ignoreassignperson; with any one of them,
        // both validators must record no message.
        OperateOption[] skipped = {
            option("modeltypeforwf", "bill", "wfAssignCallbackFlag", "true"),
            option("modeltypeforwf", "bill", "wfsubmitremarkcallbackflag", "true"),
            option("modeltypeforwf", "bill", "ignoreassignperson", "1"),
        };
        for (OperateOption option : skipped) {
            assertTrue(validate(new WfAssignPersonsValidator(BILL, "submit", false), option, bill(1)).getMessages().isEmpty());
            assertTrue(validate(new SubmitRemarkValidator(BILL, "submit", false), option, bill(1)).getMessages().isEmpty());
        }

        RequestContext.get().setClient("mobile");
        OperateOption mobile = option("modeltypeforwf", "bill");
        // On a mobile client the remark check records nothing but still sets PRE_CHECKED_FLAG.
        assertTrue(validate(new SubmitRemarkValidator(BILL, "submit", false), mobile, bill(1)).getMessages().isEmpty());
        assertEquals("true", mobile.getVariableValue(SubmitRemarkValidator.PRE_CHECKED_FLAG, null));

        DynamicObject inProcess = bill(2);
        release(inProcess);
        // With the variable "WF" set to "1", even a bill that is in process passes the in-process
        // check.
        assertTrue(validate(new InProcessValidator(), option("WF", "1"), inProcess).getMessages().isEmpty());
    }
}
