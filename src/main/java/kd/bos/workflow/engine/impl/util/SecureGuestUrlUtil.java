/*
 * Keeps attachment links in a process-wide map under random ids, so only an id is handed out and
 * it can be resolved later from any thread.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.engine.impl.WfSecureUrlParam;

/**
 * 附件安全链接，按 id 保存
 */
public class SecureGuestUrlUtil {

    /**
     * ConcurrentHashMap lets saves and lookups from different threads overlap; it holds no null
     * value, so saving a null param throws NullPointerException, and no method here removes an
     * entry.
     */
    private static final Map<String, WfSecureUrlParam> PARAMS = new ConcurrentHashMap<>();

    /**
     * Stores the link under a new id and returns the id.
     */
    public static String saveWfSecureUrlParam(WfSecureUrlParam param) {
        String id = UUID.randomUUID().toString();
        PARAMS.put(id, param);
        return id;
    }

    /**
     * The stored link, or null when no link matches the id.
     */
    public static WfSecureUrlParam getWfSecureUrlParam(String id) {
        // The null check is needed because ConcurrentHashMap.get(null) throws instead of returning
        // null.
        return id == null ? null : PARAMS.get(id);
    }
}
