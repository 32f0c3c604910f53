/*
 * Resolves links end to end: each one is saved through SecureGuestUrlUtil, then WfAttachHandle
 * resolves it from a request whose only parameter is the link id.
 */
package kd.bos.workflow.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.WfSecureUrlParam;
import kd.bos.workflow.engine.impl.util.SecureGuestUrlUtil;

class WfAttachHandleTest {

    private static String handle(String wfAttachId) throws Exception {
        // Every other request method answers null; the && order matters because args is null for
        // methods without parameters and is only indexed once the method is known to be
        // getParameter.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "wfAttachId".equals(args[0]) ? wfAttachId : null);
        return new WfAttachHandle().handler(request);
    }

    private static String link(String path, String userId, boolean guestVisit) {
        return SecureGuestUrlUtil.saveWfSecureUrlParam(new WfSecureUrlParam(path, userId, guestVisit));
    }

    @Test
    void linksResolveForGuestsAndTheirOwnUserOnly() throws Exception {
        // The current user decides which user-bound links resolve: "1001" does, "2002" does not.
        RequestContext.get().setCurrUserId(1001L);
        // The stored path is a URL-encoded download address; the expected result is its decoded
        // path parameter, "/bill/1/invoice.pdf".
        String download = "%2Fattachment%2Fdownload.do%3Fpath%3D%2Fbill%2F1%2Finvoice.pdf%26kdedcba%3D1";
        assertEquals("/bill/1/invoice.pdf", handle(link(download, null, true)));
        assertEquals("/bill/1/contract.pdf", handle(link("/bill/1/contract.pdf", "1001", false)));

        String otherUsers = link("/bill/1/salary.pdf", "2002", false);
        // The two refusals differ in both exception type and message: KDException with "无访问权限!"
        // for another user's link, KDBizException with "附件不存在！" for an id never saved.
        assertEquals("无访问权限!", assertThrows(KDException.class, () -> handle(otherUsers)).getMessage());
        assertEquals("附件不存在！", assertThrows(KDBizException.class, () -> handle("no-such-id")).getMessage());
        // A guest link whose path is just "/" is refused as well.
        String root = link("/", null, true);
        assertThrows(KDException.class, () -> handle(root));
    }
}
