/*
 * Lets a registered extension replace the rollback weak validation. rollBackWeakValid looks up an
 * implementation with ServiceLoader and falls back to a pass-through default, then applies the
 * caller's function to whichever service it gets.
 */
package kd.hr.hpfs.business.utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;

import kd.sdk.hr.hpfs.business.perchg.rollback.IRollbackWeakValidService;

/**
 * 扩展服务代理：有注册的扩展（ServiceLoader）时调用扩展，否则调用默认实现
 */
public class ProxyUtils {

    /**
     * 默认的撤回弱校验：原样返回校验数据
     */
    private static final IRollbackWeakValidService DEFAULT_ROLLBACK_WEAK_VALID = rollbackValidList -> rollbackValidList;

    private ProxyUtils() {
    }

    /**
     * 撤回弱校验
     *
     * @param function 以扩展服务执行校验
     * @return 校验结果
     */
    public static List<Map<String, Object>> rollBackWeakValid(Function<IRollbackWeakValidService, List<Map<String, Object>>> function) {
        // A new ServiceLoader is created on each call. Only the first registered extension is
        // used, and any others are ignored.
        Iterator<IRollbackWeakValidService> extensions = ServiceLoader.load(IRollbackWeakValidService.class).iterator();
        // With no extension registered, the default returns the validation list unchanged.
        IRollbackWeakValidService service = extensions.hasNext() ? extensions.next() : DEFAULT_ROLLBACK_WEAK_VALID;
        return function.apply(service);
    }
}
