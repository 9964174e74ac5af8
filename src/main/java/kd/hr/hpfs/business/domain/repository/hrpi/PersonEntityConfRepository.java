/*
 * Queries hrpi_personentityconf for rows flagged isattach, reading only entitynumber, and returns
 * those codes as a list of strings.
 */
package kd.hr.hpfs.business.domain.repository.hrpi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员实体配置操作类
 */
public class PersonEntityConfRepository {

    private static final HRBaseServiceHelper PERSON_ENTITY_CONF_HELPER = new HRBaseServiceHelper("hrpi_personentityconf");

    /**
     * 配置为人员附属信息的实体编码；无配置时为空列表
     */
    public static List<String> getPersonAttachEntityNumber() {
        DynamicObject[] confs = PERSON_ENTITY_CONF_HELPER.queryOriginalArray("entitynumber",
                new QFilter[]{new QFilter("isattach", "=", Boolean.TRUE)});
        // Sized to the row count. One entry is added per row, so a code repeated across rows
        // appears more than once.
        List<String> entityNumbers = new ArrayList<>(confs.length);
        for (DynamicObject conf : confs) {
            entityNumbers.add(conf.getString("entitynumber"));
        }
        return entityNumbers;
    }
}
