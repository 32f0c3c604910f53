// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * A check that the host runs before an operation. The host sets the option, the data entities,
 * the operation name and the validator's configuration, calls validate() and reads the messages.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    private OperateOption option;

    private String operationName;

    private Map<String, Object> validation = new HashMap<>();

    private final List<OperateErrorInfo> messages = new ArrayList<>();

    public abstract void validate();

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public Object getValidationValueByKey(String key) {
        return validation.get(key);
    }

    public void setValidation(Map<String, Object> validation) {
        this.validation = validation;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setPkValue(dataEntity.getDataEntity().getPkValue());
        info.setLevel(level);
        info.setTitle(title);
        info.setMessage(message);
        messages.add(info);
    }

    public List<OperateErrorInfo> getMessages() {
        return messages;
    }
}
