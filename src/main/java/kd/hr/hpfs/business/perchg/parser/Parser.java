/*
 * Base class that turns source rows into new history rows for one target entity.
 * addNewAndEffectParser walks the source rows. Outside add-new mode it first picks one current
 * origin row. It then asks the subclass's formatNewDy for a new object or new version and fills it
 * from the table mapping's field entries. setMapping must run first for the loop to produce
 * anything.
 */
package kd.hr.hpfs.business.perchg.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hpfs.business.perchg.parser.util.ParserUtil;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;

/**
 * 实体解析器：将源数据按表映射生成目标实体的历史数据
 */
public abstract class Parser {

    private static final Log LOGGER = LogFactory.getLog(Parser.class);

    protected final String entityName;

    protected final PerChgBizInfo bizInfo;

    protected final String chgMode;

    protected final long tacticId;

    /**
     * Both lists default to empty, so a parser that never had setMapping called loops zero times.
     * tableMapping has no default and must be set whenever sourceEntityData is non-empty.
     */
    private List<DynamicObject> sourceEntityData = Collections.emptyList();

    private List<DynamicObject> originEntityData = Collections.emptyList();

    private DynamicObject tableMapping;

    protected Parser(String entityName, PerChgBizInfo bizInfo, String chgMode, long tacticId) {
        this.entityName = entityName;
        this.bizInfo = bizInfo;
        this.chgMode = chgMode;
        this.tacticId = tacticId;
    }

    public void setMapping(List<DynamicObject> sourceEntityData, List<DynamicObject> originEntityData, DynamicObject tableMapping) {
        this.sourceEntityData = sourceEntityData == null ? Collections.emptyList() : sourceEntityData;
        this.originEntityData = originEntityData == null ? Collections.emptyList() : originEntityData;
        this.tableMapping = tableMapping;
    }

    /**
     * 生成一条新的历史数据：无原数据时为新业务对象，否则为原数据的新版本；同时记录变动
     */
    public abstract DynamicObject formatNewDy(DynamicObject origin);

    /**
     * 每条源数据生成一条目标实体历史数据：新增模式生成新业务对象，其余模式生成当前原数据的新版本，
     * 字段按表映射的字段分录（源字段 -> 目标字段）赋值
     */
    public List<ParserResult> addNewAndEffectParser() {
        List<ParserResult> results = new ArrayList<>(sourceEntityData.size());
        for (DynamicObject source : sourceEntityData) {
            DynamicObject origin = null;
            // In every mode except add-new, the same current origin is looked up for each source
            // row. Each source row therefore yields another new version of that one object.
            if (!ChgModeEnum.ADD_NEW.getChgMode().equals(chgMode)) {
                origin = getCurrentOrigin();
                if (origin == null) {
                    LOGGER.warn("CHG_HPFS_WARN addNewAndEffectParser no current origin, entityName:{}, chgMode:{}", entityName, chgMode);
                    // With no current origin, this source row is skipped and no result is added,
                    // so the result list can be shorter than the source list.
                    continue;
                }
            }
            DynamicObject hisDy = formatNewDy(origin);
            ParserUtil.generateHisByFieldMapping(tableMapping.getDynamicObjectCollection("subentryentity"), source, hisDy, bizInfo);
            // Each result gets its own two-entry map holding the new object and this parser's
            // entity code.
            Map<String, Object> param = new HashMap<>(2);
            param.put("hisDy", hisDy);
            param.put("entityName", entityName);
            ParserResult result = new ParserResult();
            result.setParserParam(param);
            results.add(result);
        }
        return results;
    }

    /**
     * 原数据中的当前有效版本，优先取原人员模型id对应的业务对象
     */
    private DynamicObject getCurrentOrigin() {
        List<DynamicObject> currents = originEntityData.stream()
                .filter(ParserUtil::filterCurrentAndDataEffectFromOrigin).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(currents)) {
            return null;
        }
        Long oldId = bizInfo.getOldPersonModelId(entityName);
        // oldId is checked for null before the compare, which unboxes it. When no row's boid
        // matches, the first current row is used. For example, with current boids 7 and 9, an
        // oldId of 9 picks 9 and an oldId of 5 picks 7.
        return currents.stream().filter(row -> oldId != null && row.getLong("boid") == oldId)
                .findFirst().orElse(currents.get(0));
    }
}
