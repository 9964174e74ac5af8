/*
 * Hands out one shared checker whose check step raises nothing: each call returns a new empty
 * list, so a caller looping over the results finds no entry to act on.
 */
package kd.hr.hpfs.business.perchg.check;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgParam;

/**
 * 校验服务入口
 */
public class PerChgCheckHelper {

    /**
     * Built eagerly when the class loads and returned by getInstance, so every caller shares this
     * one object.
     */
    private static final PerChgCheckHelper CHECK_HELPER = new PerChgCheckHelper();
    private static final HRBaseServiceHelper FILECHGRED_HELPER = new HRBaseServiceHelper("hpfs_chgrecord");

    public static PerChgCheckHelper getInstance() {
        return CHECK_HELPER;
    }

    /**
     * 校验当前任务是否可执行，当前总是返回空结果
     */
    public List<PerChgBizResult> check(PerChgParam param) {
        return new ArrayList<>();
    }
}
