/*
 * Hands every queued job message to the workflow service, one tryTriggerProcess call per message.
 */
package kd.bos.workflow.service;

import java.util.Map;

import kd.bos.service.ServiceFactory;
import kd.bos.workflow.api.IWorkflowService;

/**
 * 操作完成后发送线程中的流程消息，由工作流服务启动各自的流程
 */
public class TryTriggerProcessTask {

    /**
     * Both entry points send the same way.
     */
    public void sendWfJob(Map<Long, String> jobMsgs) {
        send(jobMsgs);
    }

    public void sendEventMq(Map<Long, String> jobMsgs) {
        send(jobMsgs);
    }

    private void send(Map<Long, String> jobMsgs) {
        IWorkflowService workFlowService = ServiceFactory.getService(IWorkflowService.class);
        // Messages go out in the map's iteration order; an empty map sends nothing, a null map
        // throws NullPointerException, and a call that throws stops the loop before the remaining
        // messages.
        for (String jobMsg : jobMsgs.values()) {
            workFlowService.tryTriggerProcess(jobMsg);
        }
    }
}
