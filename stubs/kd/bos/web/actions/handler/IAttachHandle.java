// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.web.actions.handler;

import javax.servlet.http.HttpServletRequest;

/**
 * What the attachment action calls to resolve a request to the path of the file it serves.
 */
public interface IAttachHandle {

    String handler(HttpServletRequest request) throws Exception;
}
