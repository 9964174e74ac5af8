/*
 * Filters source rows by version and data status, copies mapped fields from a source row onto a
 * target row, and stamps audit fields. Both filters let a row pass when its entity lacks the field
 * they test, so they work on any entity type. generateHisByFieldMapping checks each mapping entry
 * against the target entity's properties and hands each valid pair to setValue. setValue logs the
 * bill number and rethrows on failure. setSysField takes the user from the current request
 * context.
 */
package kd.hr.hpfs.business.perchg.parser.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;

/**
 * 解析工具：原数据过滤、字段映射赋值、系统字段
 */
public class ParserUtil {

    private static final Log LOGGER = LogFactory.getLog(ParserUtil.class);

    /**
     * 当前版本（无版本字段的实体视为当前）
     */
    public static boolean filterCurrentFromOrigin(DynamicObject dy) {
        // When the entity has no "iscurrentversion" property, the flag is never read and the row
        // counts as current; otherwise a row whose flag is false is dropped.
        return !dy.getDataEntityType().getProperties().containsKey("iscurrentversion") || dy.getBoolean("iscurrentversion");
    }

    /**
     * 当前版本且数据有效
     */
    public static boolean filterCurrentAndDataEffectFromOrigin(DynamicObject dy) {
        // The version test runs first, and the data status is read only for rows that pass it.
        return filterCurrentFromOrigin(dy) && filterEffectFromOrigin(dy);
    }

    /**
     * 数据有效（无数据状态字段的实体视为有效）
     */
    public static boolean filterEffectFromOrigin(DynamicObject dy) {
        // When the field exists, only the exact string "1" passes; any other status, including
        // null, fails.
        return !dy.getDataEntityType().getProperties().containsKey("datastatus") || HRStringUtils.equals(dy.getString("datastatus"), "1");
    }

    /**
     * 按字段映射分录（源字段 -> 目标字段）从源数据为目标数据赋值，目标实体没有的字段跳过
     */
    public static void generateHisByFieldMapping(DynamicObjectCollection fieldEntry, DynamicObject source, DynamicObject target, PerChgBizInfo bizInfo) {
        DataEntityPropertyCollection properties = target.getDataEntityType().getProperties();
        String entityName = target.getDataEntityType().getName();
        for (DynamicObject field : fieldEntry) {
            String sourceField = field.getString("sourcefield");
            String targetField = field.getString("targetfield");
            // Entries with a blank source or target, or a target the target entity lacks, are
            // skipped. The source field is not checked here, so a bad source name fails inside
            // setValue.
            if (HRStringUtils.isEmpty(sourceField) || HRStringUtils.isEmpty(targetField) || !properties.containsKey(targetField)) {
                continue;
            }
            setValue(source, sourceField, target, targetField, entityName, bizInfo);
        }
    }

    /**
     * 源数据的源字段值写入目标数据的目标字段
     */
    public static void setValue(DynamicObject source, String sourceField, DynamicObject target, String targetField, String entityName, PerChgBizInfo bizInfo) {
        try {
            target.set(targetField, source.get(sourceField));
        } catch (RuntimeException e) {
            // The entity, both field names and the bill number go into the log, and the exception
            // is rethrown so the caller still sees the failure.
            LOGGER.error("ParserUtil.setValue error, entityName:{}, source:{}, target:{}, billNo:{}", entityName, sourceField, targetField, bizInfo.getBillNo(), e);
            throw e;
        }
    }

    /**
     * 系统字段：新数据补创建人与创建时间，修改人与修改时间每次更新
     */
    public static void setSysField(DynamicObject dy) {
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
        long userId = RequestContext.get().getCurrUserId();
        // One Date is shared, so on a new row createtime and modifytime are equal.
        Date now = new Date();
        // The creator is filled only while it is 0, so a row that already has a creator keeps it
        // on later updates, while the modifier is overwritten every time.
        if (properties.containsKey("creator") && dy.getLong("creator") == 0L) {
            dy.set("creator", userId);
        }
        if (properties.containsKey("createtime") && dy.getDate("createtime") == null) {
            dy.set("createtime", now);
        }
        if (properties.containsKey("modifier")) {
            dy.set("modifier", userId);
        }
        if (properties.containsKey("modifytime")) {
            dy.set("modifytime", now);
        }
    }
}
