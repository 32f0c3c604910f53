// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.entity.operate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The trace of one operation, written to the log.
 */
public class OperateLog {

    private static final Log log = LogFactory.getLog(OperateLog.class);

    public void beginMothed(String method, String message) {
        log.debug(method + " " + message);
    }

    public void endMothed(String method, String message) {
        log.debug(method + " " + message);
    }

    public void error(Throwable e) {
        log.error(e);
    }
}
