// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.entity.operate;

/**
 * The operation service that hands itself to the facade as "owner".
 */
public interface IEntityOperateService {
}
