/*
 * Bridges entity operations into workflow processing. Each public entry point sets the thread's
 * timeout marker if it is not already set, and clears it in finally only if this call set it, so
 * nested calls leave an outer caller's marker alone. Most entry points first load the parameter
 * map into instance fields through initDataSucess and then delegate to a facade. doExecute runs
 * the sensitive-change facade and then the assign-persons facade, which share one options map.
 * afterRelease hands job messages held in WfJobThreadTruck to a task resolved by name. Every load
 * overwrites the same fields, so state from one call carries into the next.
 */
package kd.bos.workflow.facade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IEntityOperateService;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.UnSubmit;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.facade.entity.SendWorkFlowMsgFacade;
import kd.bos.workflow.facade.entity.WfAssignPersonsFacade;
import kd.bos.workflow.facade.entity.WfCanWithdrawValidatorFacade;
import kd.bos.workflow.facade.entity.WfSensitiveChangeFacade;
import kd.bos.workflow.service.WfJobThreadTruck;

import org.apache.commons.beanutils.MethodUtils;

/**
 * FacadeForWorkflow
 * 集成流程的逻辑处理
 *
 */
public class EntityFacadeForWorkflowImpl implements IEntityLifecycleFacade {

    private static Log logger = LogFactory.getLog(EntityFacadeForWorkflowImpl.class);

    private OperateLog operateLog;

    private OperateOption option;

    private String operationKey;

    private OperationResult operationResult;

    private DynamicObject[] dataEntities;

    private MainEntityType mainEntityType;

    private boolean invokeByIds;

    private List<AbstractValidator> validators;

    private Map<String, Object> operateMetaMap;

    /**
     * The "owner" parameter; addDefaultValidator acts only when it is an UnSubmit.
     */
    private IEntityOperateService entityOperateService;

    private boolean isInitDataSucess;

    /**
     * Returns false for a null or empty map and leaves the fields from the previous call
     * untouched. Otherwise every field is reassigned, so a missing key becomes null.
     */
    private boolean initDataSucess(Map<String, Object> params) {
        if (null != params && !params.isEmpty()) {
            this.operateLog = (OperateLog)params.get("operateLog");
            this.option = (OperateOption)params.get("option");
            this.operationKey = (String)params.get("operationKey");
            this.operationResult = (OperationResult)params.get("operationResult");
            this.dataEntities = (DynamicObject[])params.get("dataEntities");
            this.mainEntityType = (MainEntityType)params.get("mainEntityType");
            // Callers that still pass the entity type under "billEntityType" are served by this
            // fallback.
            if (mainEntityType == null) {
                //为兼容旧的参数名billEntityType
                this.mainEntityType = (MainEntityType)params.get("billEntityType");
            }
            // Reset before reading so that a missing flag means false rather than the value from
            // an earlier call.
            this.invokeByIds = false;
            Object invokeByIdsObj = params.get("invokeByIds");
            if (null != invokeByIdsObj) {
                this.invokeByIds = (Boolean)invokeByIdsObj;
            }

            this.validators = (List)params.get("validators");
            this.operateMetaMap = (Map)params.get("operateMetaMap");
            this.entityOperateService = (IEntityOperateService)params.get("owner");
            return true;
        } else {
            return false;
        }
    }

    public FacadeResult doExecute(Map<String, Object> params) {
        // Remembers whether an outer frame already set the marker; only the frame that set it
        // clears it in finally.
        boolean timeoutMarked = TimeoutHandleFactory.get().getTimeoutMarker();
        if (!timeoutMarked) {
            TimeoutHandleFactory.get().doTimeoutMarker(true);
        }

        try {
            boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
            if (canRunWf) {
                this.isInitDataSucess = this.initDataSucess(params);
                if (!this.isInitDataSucess) {
                    // An empty parameter map yields a null result, as does a disabled workflow at
                    // the end of this branch.
                    return null;
                }

                FacadeResult facadeResult = null;
                //为了传递变量
                Map<String, String> wfOptionsMap = new HashMap(3);
                WfSensitiveChangeFacade wfSensitiveChangeFacade = new WfSensitiveChangeFacade(this.operateLog, this.option, this.operationKey, this.operationResult, this.dataEntities, this.mainEntityType, this.invokeByIds, wfOptionsMap);
                facadeResult = wfSensitiveChangeFacade.wfSensitiveChange();
                if (null != this.operationResult) {
                    logger.debug("EntityFacadeForWorkflowImpl operationResult.WF_OPTIONS:" + SerializationUtils.toJsonString(wfOptionsMap));
                    this.operationResult.getCustomData().put("WF_OPTIONS", SerializationUtils.toJsonString(wfOptionsMap));
                }

                // Code 6 from the sensitive-change step ends processing as a success and skips the
                // assign-persons step.
                if (facadeResult.getCode() == 6) {
                    facadeResult.setSuccess(true);
                    return facadeResult;
                }

                WfAssignPersonsFacade wfAssignPersonsFacade = new WfAssignPersonsFacade(this.operateLog, this.option, this.operationKey, this.operationResult, this.dataEntities, this.mainEntityType, this.invokeByIds, wfOptionsMap);
                facadeResult = wfAssignPersonsFacade.wfAssignPersons();
                if (null != this.operationResult) {
                    logger.debug("EntityFacadeForWorkflowImpl operationResult.WF_OPTIONS:" + SerializationUtils.toJsonString(wfOptionsMap));
                    this.operationResult.getCustomData().put("WF_OPTIONS", SerializationUtils.toJsonString(wfOptionsMap));
                }

                facadeResult.setSuccess(true);
                // WfAssignPersonsFacade returns code 6 when participants must be chosen or the
                // check failed, and any other code is normalised to 3. The facade result is marked
                // successful either way; the failure itself is recorded on operationResult.
                if (facadeResult.getCode() != 6) {
                    facadeResult.setCode(3);
                }

                return facadeResult;
            }

            return null;
        } finally {
            if (!timeoutMarked) {
                TimeoutHandleFactory.get().doTimeoutMarker(false);
            }

        }

    }

    public FacadeResult callOperation(Map<String, Object> params) {
        boolean timeoutMarked = TimeoutHandleFactory.get().getTimeoutMarker();
        if (!timeoutMarked) {
            TimeoutHandleFactory.get().doTimeoutMarker(true);
        }

        try {
            this.isInitDataSucess = this.initDataSucess(params);
            if (!this.isInitDataSucess) {
                return null;
            }

            // The entities for messaging come from "objs", not from the dataEntities field loaded
            // above.
            DynamicObject[] objs = (DynamicObject[])params.get("objs");
            SendWorkFlowMsgFacade facade = new SendWorkFlowMsgFacade(this.operateLog, objs, this.operationKey, this.option);
            return facade.callOperation();
        } finally {
            if (!timeoutMarked) {
                TimeoutHandleFactory.get().doTimeoutMarker(false);
            }

        }
    }

    public FacadeResult addDefaultValidator(Map<String, Object> params) {
        boolean timeoutMarked = TimeoutHandleFactory.get().getTimeoutMarker();
        if (!timeoutMarked) {
            TimeoutHandleFactory.get().doTimeoutMarker(true);
        }

        try {
            FacadeResult facadeResult = null;
            boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
            if (canRunWf) {
                this.isInitDataSucess = this.initDataSucess(params);
                if (!this.isInitDataSucess) {
                    return null;
                }

                WfCanWithdrawValidatorFacade facade;
                // For any owner other than an UnSubmit operation, facadeResult stays null and is
                // returned as null.
                if (this.entityOperateService instanceof UnSubmit) {
                    facade = new WfCanWithdrawValidatorFacade(this.operateLog, this.operationKey, this.mainEntityType, this.validators, this.operateMetaMap);
                    facadeResult = facade.addWfCanWithdrawValidator();
                }

                return facadeResult;
            }

            return null;
        } finally {
            if (!timeoutMarked) {
                TimeoutHandleFactory.get().doTimeoutMarker(false);
            }

        }
    }

    @Override
    public FacadeResult afterRelease() {
        boolean timeoutMarked = TimeoutHandleFactory.get().getTimeoutMarker();
        if (!timeoutMarked) {
            TimeoutHandleFactory.get().doTimeoutMarker(true);
        }

        try {
            // Event messages are dispatched before workflow job messages.
            sendJobs("evtJobMsg", "sendEventMq");
            sendJobs("wfJobMsg", "sendWfJob");
            return null;
        } finally {
            if (!timeoutMarked) {
                TimeoutHandleFactory.get().doTimeoutMarker(false);
            }

        }
    }

    /**
     * Reads the message map cached under cacheName and passes it to methodName on the
     * TryTriggerProcessTask singleton. When the map is empty, a release marker is flagged instead.
     * Exceptions are logged rather than thrown, and the cache entry is removed whenever the map
     * existed, so a failed send is not retried by a later release.
     */
    private void sendJobs(String cacheName, String methodName) {
        Map<Long, String> jobMsgs = (Map) WfJobThreadTruck.get(cacheName);
        try {
            if (jobMsgs == null || jobMsgs.isEmpty()) {
                // With entity "bill_a" and operation "submit", this builds the key
                // "release-wfJobMsg-bill_a-submit". The entity part is empty when no entity type
                // was loaded.
                String key = String.format("release-%1$s-%2$s-%3$s", cacheName,  null != mainEntityType ? mainEntityType.getName() : "", this.operationKey);
                if (WfJobThreadTruck.exists(key)) {
                    logger.debug(key);
                    // Only an existing key is overwritten with "true"; a missing one is not
                    // created.
                    WfJobThreadTruck.put(key, "true");
                }

                return;
            }
            // The task is resolved by class name, and MethodUtils then finds a public method named
            // methodName that accepts the map as its single argument.
            Object obj = TypesContainer.getOrRegisterSingletonInstance("kd.bos.workflow.service.TryTriggerProcessTask");
            if (obj != null) {
                MethodUtils.invokeMethod(obj, methodName, new Object[]{jobMsgs});
            } else {
                logger.debug(String.format("cannot get obj instance %s %s", cacheName, methodName));
            }
        } catch (Exception e) {
            logger.error(e);
        } finally {
            if (jobMsgs != null) {
                WfJobThreadTruck.remove(cacheName);
            }
        }
    }
}
