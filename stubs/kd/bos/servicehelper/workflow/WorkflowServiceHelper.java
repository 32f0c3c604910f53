// Stand-in for the host platform's helper to the workflow engine, which no registry serves: it asks
// the IWorkflowService that ServiceFactory hands out.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.api.IWorkflowService;

public class WorkflowServiceHelper {

    /**
     * Those whose object's primary key is in process; an empty array when none is.
     */
    public static ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] dataEntities) {
        IWorkflowService service = ServiceFactory.getService(IWorkflowService.class);
        List<ExtendedDataEntity> inProcess = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object pk = dataEntity.getDataEntity().getPkValue();
            if (pk != null && service.isInProcess(String.valueOf(pk))) {
                inProcess.add(dataEntity);
            }
        }
        return inProcess.toArray(new ExtendedDataEntity[0]);
    }
}
