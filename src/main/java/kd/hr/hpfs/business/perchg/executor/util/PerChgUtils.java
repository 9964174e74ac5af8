/*
 * Static checks on a change's business info. They decide whether an onboarding is a rehire,
 * whether an incoming event reuses an existing person, and whether the event is a quit. Whether
 * the old system user is kept is read from a developer parameter on every call. An id counts only
 * when it is non-null and above zero.
 */
package kd.hr.hpfs.business.perchg.executor.util;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hpfs.business.domain.repository.config.DevParamConfigRepository;
import kd.hr.hpfs.business.service.cert.HRCertServiceHelper;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;

/**
 * 人事变动判断工具
 */
public class PerChgUtils {

    /**
     * 入职事件
     */
    private static final long EVENT_ONBRD = 1010L;

    /**
     * 离职事件
     */
    private static final long EVENT_QUIT = 1070L;

    /**
     * 分布式锁等待时间（毫秒）
     */
    private static final long DLOCK_TIMEOUT = 30000L;

    /**
     * 沿用原系统用户的开发参数
     */
    private static final String USE_OLD_BOS_USER_KEY = "hpfs_useoldbosuser";

    private PerChgUtils() {
    }

    /**
     * 再入职：入职事件且指定了原人员
     */
    public static boolean isReemployment(PerChgBizInfo bizInfo) {
        // Objects.equals boxes the constant, so a null event id gives false instead of throwing.
        // For example, event 1010 with an old person id of 0 is not a rehire.
        return Objects.equals(bizInfo.getChgEventId(), EVENT_ONBRD) && isPositive(bizInfo.getOldPersonId());
    }

    /**
     * 是否沿用原人员而不新建人员，见{@link #skipCreateNewPerson(Long, Long)}
     */
    public static boolean skipCreateNewPerson(PerChgBizInfo bizInfo) {
        return skipCreateNewPerson(bizInfo.getChgEventId(), bizInfo.getOldEmployeeId());
    }

    /**
     * 人员进入的事件（证照入事件）指定了原员工时，沿用原员工的人员，不新建人员
     *
     * @param chgEventId    变动事件id
     * @param oldEmployeeId 原员工id
     */
    public static boolean skipCreateNewPerson(Long chgEventId, Long oldEmployeeId) {
        // The null check runs first, so the set is never asked about null. An event in LICENSE_IN
        // with a null or zero old employee id still creates a new person.
        return chgEventId != null && HRCertServiceHelper.LICENSE_IN.contains(chgEventId) && isPositive(oldEmployeeId);
    }

    /**
     * 离职事件
     */
    public static boolean isQuit(PerChgBizInfo bizInfo) {
        return Objects.equals(bizInfo.getChgEventId(), EVENT_QUIT);
    }

    /**
     * 沿用原人员时是否沿用其系统用户（开发参数hpfs_useoldbosuser为真），否则停用原用户并新增用户
     */
    public static boolean useOldBosUser() {
        DynamicObject config = DevParamConfigRepository.queryConfigByBusinessKey(USE_OLD_BOS_USER_KEY);
        // A missing config row counts as false, so by default the old user is not reused.
        return config != null && config.getBoolean("businessvalue");
    }

    public static long getDLockTimeout() {
        return DLOCK_TIMEOUT;
    }

    private static boolean isPositive(Long id) {
        return id != null && id > 0L;
    }
}
