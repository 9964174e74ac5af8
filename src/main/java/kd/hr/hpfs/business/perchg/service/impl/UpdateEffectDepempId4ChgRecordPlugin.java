/*
 * Runs after parser results are formatted. When a change's old depemp row is not in effect, it
 * replaces that row in bizInfo's ID change records with the person's current effective primary
 * depemp. performParserResult finds the old row in sourceData by bizInfo.getOldDepempId() and
 * checks its businessstatus. It stops early on a null or zero id, a missing row or an effective
 * status. Otherwise queryEffectPrimaryDepemp loads the replacement for the old person, and the
 * "hrpi_depemp" list in idsRecord is edited in place. The old id's entry is dropped, and an entry
 * from createDepempRecord is added unless one for that boid exists.
 */
package kd.hr.hpfs.business.perchg.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.business.perchg.service.IAfterDataFormatPluginService;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

/**
 * 老的depemp数据未生效时，将记录集中的depemp记录替换为当前有效的主depemp数据
 */
public class UpdateEffectDepempId4ChgRecordPlugin implements IAfterDataFormatPluginService {
    private static final Log LOGGER = LogFactory.getLog(UpdateEffectDepempId4ChgRecordPlugin.class);


    @Override
    public void performParserResult(List<ParserResult> parserResults, PerChgBizInfo bizInfo, Map<String, List<DynamicObject>> sourceData, DynamicObject chgActionInfo, DynamicObject chgRuleInfo, Map<String, String> paramMap) {
        Long oldDepempId = bizInfo.getOldDepempId();
        LOGGER.info("UpdateEffectDepempId4ChgRecordPlugin#performParserResult ===> begin, the oldDepempId us {}", oldDepempId);
        // Null and 0 both mean the change carries no old depemp.
        if (Objects.isNull(oldDepempId) || oldDepempId == 0) {
            LOGGER.info("UpdateEffectDepempId4ChgRecordPlugin#performParserResult ===> end, the oldDepempId illegal, the data is empty or zero", oldDepempId);
            return;
        }
        // Comparing with getLong unboxes oldDepempId, so the ids are matched by value. The
        // "hrpi_depemp" key is read from sourceData without a presence check.
        DynamicObject oldDepempDy = sourceData.get("hrpi_depemp").stream().filter(dy -> dy.getLong("id") == oldDepempId).findFirst().orElse(null);
        if (Objects.isNull(oldDepempDy)) {
            LOGGER.warn("UpdateEffectDepempId4ChgRecordPlugin#performParserResult ===> the oldDepempDys in the sourceData is empty");
            return;
        }
        String depempBusinessStatus = oldDepempDy.getString("businessstatus");
        // Only "1" or "true" count as in effect. Any other value, null included, goes on to the
        // replacement.
        if (HRStringUtils.equals(depempBusinessStatus, "1") || HRStringUtils.equals(depempBusinessStatus, "true")) {
            LOGGER.info("UpdateEffectDepempId4ChgRecordPlugin#performParserResult ===> current oldDepempDy is effect, the plugin execute end");
            return;
        }

        // 未生效的数据，需要查询有效的主depemp数据
        DynamicObject effectPrimaryDepemp = queryEffectPrimaryDepemp(bizInfo.getOldPersonId());
        // With no effective primary depemp found, the record set is left unchanged.
        if (Objects.isNull(effectPrimaryDepemp)) {
            LOGGER.info("UpdateEffectDepempId4ChgRecordPlugin#performParserResult ===> effectPrimaryDepemp is empty, the plugin execute end");
            return;
        }
        // 更新记录集,更新老人员身份idsRecord中的depemp数据
        Map<String, List<ChgRecordEntryDto>> idsRecord = bizInfo.getIdsRecord();
        List<ChgRecordEntryDto> depempRecords = idsRecord.get("hrpi_depemp");
        if (Objects.nonNull(depempRecords)) {
            // Every entry whose idBefore equals the old depemp id is removed, not just the first.
            depempRecords.removeIf(record -> Objects.nonNull(record.getIdBefore()) && record.getIdBefore().equals(bizInfo.getOldDepempId()));
            // Matching on the effective row's boid keeps an existing entry for it from being added
            // a second time.
            ChgRecordEntryDto depempRecord = depempRecords.stream().filter(record -> Objects.nonNull(record.getIdBefore()) && record.getIdBefore().equals(effectPrimaryDepemp.getLong("boid"))).findFirst().orElse(null);
            if (Objects.isNull(depempRecord)) {
                depempRecords.add(createDepempRecord(effectPrimaryDepemp));
            }
            LOGGER.info("UpdateEffectDepempId4ChgRecordPlugin#performParserResult ===> update depempRecord success");
        } else {
            LOGGER.info("UpdateEffectDepempId4ChgRecordPlugin#performParserResult ===> depempRecords is empty");
            // When the set has no depemp list, setIdsRecord receives just the new entry.
            bizInfo.setIdsRecord("hrpi_depemp", createDepempRecord(effectPrimaryDepemp));
            LOGGER.info("UpdateEffectDepempId4ChgRecordPlugin#performParserResult ===> createNewDepempRecord success");
        }
    }

    /**
     * Returns null for a null or zero person id without querying. Otherwise it loads one
     * hrpi_depemp row for that person with isprimary "1", further restricted by the QFilterUtil
     * current, data-status, status and init-finished filters.
     */
    private DynamicObject queryEffectPrimaryDepemp(Long personId) {
        if (Objects.isNull(personId) || personId == 0) {
            LOGGER.warn("UpdateEffectDepempId4ChgRecordPlugin#queryEffectPrimaryDepemp ===> queryEffectPrimaryDepemp result is null");
            return null;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_depemp");
        QFilter personQFilter = new QFilter("person_id", "=", personId);
        personQFilter.and(new QFilter("isprimary", "=", "1"));
        personQFilter.and(QFilterUtil.getCurrentQf());
        personQFilter.and(QFilterUtil.getDataStatusFilter());
        personQFilter.and(QFilterUtil.getStatusFilters());
        personQFilter.and(QFilterUtil.getInitStatusFinish());
        return serviceHelper.loadDynamicObject(personQFilter);
    }

    private ChgRecordEntryDto createDepempRecord(DynamicObject effectPrimaryDepemp) {
        // The boid is passed as both the first and third arguments, with sourcevid second and null
        // fourth. The entry is marked UNCHANGED and FLOW_UNRELATED.
        return ChgRecordEntryDto.formatRecord(effectPrimaryDepemp.getLong("boid"),
                effectPrimaryDepemp.getLong("sourcevid"),
                effectPrimaryDepemp.getLong("boid"), null,
                ChgModeEnum.UNCHANGED.getChgMode(),
                ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType());
    }
}
