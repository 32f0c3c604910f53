/*
 * Rejects the operation for records that the workflow helper reports as already in a running
 * process, adding one error per such record. The check is skipped when there are no records, when
 * the option variables hold any WF value, or when ignoreInProcessValidate is "true" in any letter
 * case.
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
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class InProcessValidator extends AbstractValidator {

	private static Log log = LogFactory.getLog(InProcessValidator.class);

	public void validate() {
		log.info("执行“单据在流程中校验器”校验----");
		if (this.dataEntities == null || this.dataEntities.length == 0) {
			log.debug("InProcessValidator return cause of dataEntities is null");
			return;
		}

		Map<String, String> variables = this.getOption().getVariables();
		// 变量中含 WF 或 ignoreInProcessValidate 为 true 时跳过
		if (variables != null && (variables.get("WF") != null || "true".equalsIgnoreCase(variables.get("ignoreInProcessValidate")))) {
			log.debug("InProcessValidator return cause of variables contains 'WF' or 'ignoreInProcessValidate'");
			return;
		}

		// Only records returned by the helper get messages; a null result means nothing is
		// reported.
		ExtendedDataEntity[] inProcessDataEntity = WorkflowServiceHelper.getInProcessDataEntity(this.dataEntities);
		if (inProcessDataEntity == null) {
			log.debug("inProcessDataEntity is null,from here exist");
			return;
		}
		for (ExtendedDataEntity dataEntity : inProcessDataEntity) {
			// The message title is the validator's description setting in the current locale. The
			// tip fills the operation name into the localized text.
			LocaleString content = LocaleString.fromMap((Map<String, String>) getValidationValueByKey("description"));
			String tip = String.format(ResManager.loadKDString("单据已在流程中流转，不能%s。", "InProcessValidator_0",
									   "bos-wf-facade", new Object[0]), new Object[] { getOperationName() });
			addMessage(dataEntity, content.getLocaleValue(), tip, ErrorLevel.Error);
		}
	}

}
