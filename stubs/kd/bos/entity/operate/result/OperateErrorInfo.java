// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private Object pkValue;

    private ErrorLevel level;

    private String title;

    private String message;

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return (pkValue == null ? "" : pkValue + " ") + level + (title == null || title.isEmpty() ? "" : " [" + title + "]") + ": " + message;
    }
}
