/*
 * Builds one workflow job message per operated object and parks them all in the current thread's
 * "wfJobMsg" map through WfJobThreadTruck, without sending anything. The sending happens later on
 * the same thread, after the operation, which the tests reach through
 * EntityFacadeForWorkflowImpl.afterRelease. The constructor only stores its inputs, and
 * callOperation may run more than once on a thread, adding to the same map each time.
 */
package kd.bos.workflow.facade.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.OperateLog;
import kd.bos.facade.FacadeResult;
import kd.bos.workflow.service.WfJobThreadTruck;

/**
 * 生成操作对象的流程消息，放入线程中，待操作完成后（afterRelease）发送
 */
public class SendWorkFlowMsgFacade {

    /**
     * Must match the key the sending side reads and removes.
     */
    private static final String WF_JOB_MSG = "wfJobMsg";

    private OperateLog operateLog;
    private DynamicObject[] objs;
    private String operationKey;
    private OperateOption option;

    public SendWorkFlowMsgFacade(OperateLog operateLog, DynamicObject[] objs, String operationKey, OperateOption option) {
        this.operateLog = operateLog;
        this.objs = objs;
        this.operationKey = operationKey;
        this.option = option;
    }

    /**
     * Queues one message for each object that has a primary key, under that key.
     */
    @SuppressWarnings("unchecked")
    public FacadeResult callOperation() {
        if (null != operateLog) {
            operateLog.beginMothed("callOperation()", "SendWorkFlowMsgFacade.callOperation() begin.");
        }

        // An existing map is reused, so messages from an earlier operation on this thread stay
        // queued alongside the new ones; a new map is registered before it is filled.
        Map<Long, String> jobMsgs = (Map<Long, String>) WfJobThreadTruck.get(WF_JOB_MSG);
        if (null == jobMsgs) {
            jobMsgs = new HashMap<>();
            WfJobThreadTruck.put(WF_JOB_MSG, jobMsgs);
        }
        if (null != objs) {
            for (DynamicObject obj : objs) {
                Object pk = obj.getPkValue();
                // An object without a primary key gets no message.
                if (null == pk) {
                    continue;
                }
                Map<String, Object> jobMsg = new HashMap<>(4);
                jobMsg.put("entityNumber", obj.getDataEntityType().getName());
                jobMsg.put("operationKey", operationKey);
                jobMsg.put("businessKey", pk);
                // The option's variables travel inside the message; without an option an empty map
                // is sent instead.
                jobMsg.put("variables", null != option ? option.getVariables() : new HashMap<>());
                // Messages are keyed by primary key as a long, so a second object with the same
                // key replaces the first; a bill with id 5001L is stored under 5001, while a key
                // whose text is not a long, such as "A1", makes Long.valueOf throw
                // NumberFormatException.
                jobMsgs.put(Long.valueOf(pk.toString()), SerializationUtils.toJsonString(jobMsg));
            }
        }

        if (null != operateLog) {
            operateLog.endMothed("callOperation()", "SendWorkFlowMsgFacade.callOperation() end.");
        }
        // Success is always reported here; a failure above propagates as an exception instead of a
        // result.
        FacadeResult facadeResult = new FacadeResult();
        facadeResult.setSuccess(true);
        return facadeResult;
    }
}
