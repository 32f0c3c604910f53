/*
 * An immutable value that SecureGuestUrlUtil stores and that is read back when an attachment link
 * is resolved; the tests expect a guest link to resolve for anyone and a user link only when that
 * user is the current one.
 */
package kd.bos.workflow.engine.impl;

/**
 * 附件安全链接：文件路径、所属用户及是否允许游客访问
 */
public class WfSecureUrlParam {

    private final String path;

    private final String userId;

    private final boolean guestVisit;

    public WfSecureUrlParam(String path, String userId, boolean guestVisit) {
        this.path = path;
        this.userId = userId;
        this.guestVisit = guestVisit;
    }

    public String getPath() {
        return path;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isGuestVisit() {
        return guestVisit;
    }
}
