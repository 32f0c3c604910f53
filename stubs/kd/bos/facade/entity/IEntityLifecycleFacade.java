// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.facade.entity;

import java.util.Map;

import kd.bos.facade.FacadeResult;

/**
 * What the operation service calls on a module around an operation.
 */
public interface IEntityLifecycleFacade {

    FacadeResult doExecute(Map<String, Object> params);

    FacadeResult callOperation(Map<String, Object> params);

    FacadeResult addDefaultValidator(Map<String, Object> params);

    FacadeResult afterRelease();
}
