/*
 * Adds the withdraw check to the list of validators a host operation is about to run. Nothing is
 * checked at this point: the check runs only when the host later calls validate on the entries of
 * that list. The constructor keeps only the log and the list.
 */
package kd.bos.workflow.facade.entity;

import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.facade.FacadeResult;
import kd.bos.workflow.facade.validate.WfCanWithdrawValidator;

/**
 * 撤销提交时加入流程是否允许撤回的校验器
 */
public class WfCanWithdrawValidatorFacade {

    private OperateLog operateLog;
    private List<AbstractValidator> validators;

    public WfCanWithdrawValidatorFacade(OperateLog operateLog, String operationKey, MainEntityType mainEntityType, List<AbstractValidator> validators, Map<String, Object> operateMetaMap) {
        this.operateLog = operateLog;
        this.validators = validators;
    }

    /**
     * Adds the validator to the operation's list; the host runs it with the others.
     */
    public FacadeResult addWfCanWithdrawValidator() {
        if (null != operateLog) {
            operateLog.beginMothed("addWfCanWithdrawValidator()", "WfCanWithdrawValidatorFacade.addWfCanWithdrawValidator() begin.");
        }

        // The list belongs to the host and is changed in place; each call appends one more
        // validator, so two calls give two checks, and a null list throws NullPointerException
        // here.
        validators.add(new WfCanWithdrawValidator());

        if (null != operateLog) {
            operateLog.endMothed("addWfCanWithdrawValidator()", "WfCanWithdrawValidatorFacade.addWfCanWithdrawValidator() end.");
        }
        FacadeResult facadeResult = new FacadeResult();
        facadeResult.setSuccess(true);
        return facadeResult;
    }
}
