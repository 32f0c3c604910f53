// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.service.WorkflowService;

/**
 * The services registered for their interfaces; IWorkflowService is served by the workflow engine
 * stand-in.
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(IWorkflowService.class, new WorkflowService());
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }
}
