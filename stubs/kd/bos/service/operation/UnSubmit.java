// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.service.operation;

import kd.bos.entity.operate.IEntityOperateService;

/**
 * The unsubmit operation.
 */
public class UnSubmit implements IEntityOperateService {
}
