/*
 * Singleton that reads one hspm_ermanfile row by its id through a static helper. It uses
 * queryOriginalOne, so the caller names exactly which fields come back. The instance keeps no
 * state, and every call goes through the one shared helper.
 */
package kd.hr.hpfs.business.domain.repository.hspm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员档案操作类
 */
public class ErManFileRepository {

    private static final HRBaseServiceHelper ERMAN_FILE_HELPER = new HRBaseServiceHelper("hspm_ermanfile");

    private static final ErManFileRepository ERMAN_FILE_REPOSITORY = new ErManFileRepository();

    public static ErManFileRepository getInstance() {
        return ERMAN_FILE_REPOSITORY;
    }

    /**
     * 按id查询档案的原始字段值，引用字段为id
     */
    public DynamicObject queryOriginOne(String selectFields, Long id) {
        return ERMAN_FILE_HELPER.queryOriginalOne(selectFields, new QFilter[]{new QFilter("id", "=", id)});
    }
}
