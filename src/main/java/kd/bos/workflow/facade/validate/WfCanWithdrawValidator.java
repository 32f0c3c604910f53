/*
 * Checks, document by document, whether its process may be withdrawn by asking the
 * IWorkflowService found through ServiceFactory, and records each refusal as an error message on
 * the validator, where the host reads it after validate returns.
 */
package kd.bos.workflow.facade.validate;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.api.IWorkflowService;

/**
 * Rejects the operation for each document whose process may not be withdrawn. Documents not in a
 * process, or in one that may be withdrawn, get no message.
 */
public class WfCanWithdrawValidator extends AbstractValidator {

	private static Log log = LogFactory.getLog(WfCanWithdrawValidator.class);

	public void validate() {
		log.info("执行“流程是否允许撤回校验器”校验----");
		// With nothing to check no message is added and the service is never looked up.
		if (this.dataEntities == null || this.dataEntities.length == 0) {
			log.debug("WfCanWithdrawValidator return cause of dataEntities is null");
			return;
		}

		// Looked up once per validate call, not once per document.
		IWorkflowService workFlowService = ServiceFactory.getService(IWorkflowService.class);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			Object pk = dataEntity.getDataEntity().getPkValue();
			// A document without a primary key is passed over; any other key is sent as text, so
			// 8L is asked about as "8".
			if (pk == null || workFlowService.canWithdraw(String.valueOf(pk))) {
				continue;
			}
			LocaleString content = LocaleString.fromMap((Map<String, String>) getValidationValueByKey("description"));
			// The operation name fills the placeholder: with "提交" the tip reads
			// "单据所在流程不允许撤回，不能提交。", the message the tests expect.
			String tip = String.format(ResManager.loadKDString("单据所在流程不允许撤回，不能%s。", "WfCanWithdrawValidator_0",
									   "bos-wf-facade", new Object[0]), new Object[] { getOperationName() });
			addMessage(dataEntity, content.getLocaleValue(), tip, ErrorLevel.Error);
		}
	}

}
