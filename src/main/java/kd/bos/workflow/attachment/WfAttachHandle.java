/*
 * Resolves the download path behind a workflow attachment link. The request's wfAttachId is looked
 * up through SecureGuestUrlUtil, and the request is rejected when no record exists or when its
 * path is blank or "/". Guest links are allowed; any other link must belong to the current user.
 * The stored path is then URL-decoded as UTF-8, and dealPath reduces it to its "path" query
 * parameter when it has one.
 */
package kd.bos.workflow.attachment;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.web.actions.handler.IAttachHandle;
import kd.bos.workflow.engine.impl.WfSecureUrlParam;
import kd.bos.workflow.engine.impl.util.SecureGuestUrlUtil;

public class WfAttachHandle implements IAttachHandle {
    /**
     * Captures a path parameter's value up to the next '&'. For example, "/dl?a=1&path=x%2Fy&b=2"
     * yields "x%2Fy", which is not decoded a second time.
     */
    private static final Pattern PATH_PARAM = Pattern.compile("[?&]path=([^&]*)");

    public String handler(HttpServletRequest request) throws Exception {
        String wfAttachId = request.getParameter("wfAttachId");
        WfSecureUrlParam wfSecureUrlParam = SecureGuestUrlUtil.getWfSecureUrlParam(wfAttachId);
        if (wfSecureUrlParam == null) {
            throw new KDBizException(ResManager.loadKDString("附件不存在！", "AttachmentAction_13", "bos-webactions", new Object[0]));
        }
        String path = wfSecureUrlParam.getPath();
        if ("/".equals(path) || StringUtils.isBlank(wfSecureUrlParam.getPath())) {
            throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])), new Object[0]);
        }
        // 游客访问或当前用户与链接所属用户一致时才允许下载
        boolean hasPermission;
        if (wfSecureUrlParam.isGuestVisit()) {
            hasPermission = true;
        } else {
            // User ids are compared as strings, so a current user id of 42 only matches a stored
            // userId of exactly "42".
            hasPermission = StringUtils.equals(String.valueOf(RequestContext.get().getCurrUserId()), wfSecureUrlParam.getUserId());
        }
        if (hasPermission) {
            // Decoding runs before dealPath, so a percent-encoded "?path=" inside the stored value
            // becomes matchable.
            return dealPath(URLDecoder.decode(path, "UTF-8"));
        } else {
            throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])), new Object[0]);
        }
    }

    /**
     * A download address gives its "path" parameter; any other text is the path itself.
     */
    private String dealPath(String url) {
        Matcher matcher = PATH_PARAM.matcher(url);
        // Only the first match is used when the text holds several path parameters.
        return matcher.find() ? matcher.group(1) : url;
    }
}
