/*
 * Builds person-change history objects and groups them into the shape the batch save expects. Each
 * parser result carries a parameter map holding the history object under "hisDy" and its entity
 * name under "entityName". The four-argument formatNewHisWithoutMap copies mapped fields onto
 * existing results from the first appointed-source row, then appends new results for pages not yet
 * covered. Those new results come from the seven-argument overload, which uses a
 * DefaultEntityParser and formatTacticResult. handleParserResult groups results by entity name,
 * and formatDataByApiFormat wraps each group under "hisDyns".
 */
package kd.hr.hpfs.business.perchg.executor.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.hr.hpfs.business.perchg.parser.EntityParserFactory;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.business.perchg.parser.parserentity.DefaultEntityParser;
import kd.hr.hpfs.business.perchg.parser.util.ParserUtil;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;

/**
 * Holds no state besides the logger and the singleton returned by getInstance; every method is
 * static and works only on its arguments.
 */
public class ExecutorDataFormatService {

    private static final Log LOGGER = LogFactory.getLog(ExecutorDataFormatService.class);

    private static final ExecutorDataFormatService EXECUTOR_DATA_FORMAT_SERVICE = new ExecutorDataFormatService();

    public static ExecutorDataFormatService getInstance() {
        return EXECUTOR_DATA_FORMAT_SERVICE;
    }

    /**
     * 根据调用底座接口要求格式化原始数据
     * @param parserResult 生成的实体map
     * @return 格式化数据
     */
    public static Map<String, DynamicObjectCollection> handleParserResult(List<ParserResult> parserResult) {
        // The number of results is an upper bound on the number of distinct entity names, so the
        // map never needs to grow.
        Map<String, DynamicObjectCollection> dynMap = Maps.newHashMapWithExpectedSize(parserResult.size());
        for (ParserResult pr : parserResult) {
            DynamicObject dy = (DynamicObject) pr.getParserParam().get("hisDy");
            String entityName = (String) pr.getParserParam().get("entityName");
            // Results for one entity name share a single collection in input order, e.g. results
            // for A, B, A give A with two objects and B with one; a null entity name is a valid
            // HashMap key and forms its own group.
            if (dynMap.containsKey(entityName)) {
                DynamicObjectCollection doc = dynMap.get(entityName);
                try {
                    doc.add(dy);
                } catch (Exception e) {
                    // A failing add is logged with the entity name and the object serialized to
                    // JSON, then rethrown as a KDException carrying the cause's message.
                    String errorInfo = String.format(Locale.ROOT, "CHG_HPFS_ERROR_handleParserResult entityName: %s, dy:%s", entityName,
                        SerializationUtils.toJsonString(dy));
                    LOGGER.error(errorInfo, e);
                    throw new KDException(e, new ErrorCode("handleParserResult", e.getMessage()));
                }
                continue;
            }
            // The first result seen for a name starts that name's collection.
            DynamicObjectCollection doc = new DynamicObjectCollection();
            doc.add(dy);
            dynMap.put(entityName, doc);
        }
        return dynMap;
    }

    /**
     * 根据调用底座接口要求格式化原始数据
     * @param dynMap 格式化数据
     * @return 格式化后数据
     */
    public static List<Map<String, DynamicObjectCollection>> formatDataByApiFormat(
        Map<String, DynamicObjectCollection> dynMap) {
        // Yields one single-key map per entity group; the entity names are dropped, and list order
        // follows HashMap iteration, so it is not fixed. An empty input gives an empty list.
        return dynMap.values().stream().map(collection -> {
            Map<String, DynamicObjectCollection> map = new HashMap<>();
            map.put("hisDyns", collection);
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * 直接新增生成历史数据
     * @param tacticResult 已存在的数据
     * @param sourceData 传入的一些源数据
     * @param bizInfo 事件对象
     * @param chgMode 变更类型
     * @param pages 需要生成数据的实体
     * @param tacticId 策略id
     * @param appointedSource 指定字段的源数据实体
     * @param appointedValue2FieldMap 目标字段与源字段的映射
     */
    public static void formatNewHisWithoutMap(List<ParserResult> tacticResult,
        Map<String, List<DynamicObject>> sourceData, PerChgBizInfo bizInfo, String chgMode, List<String> pages, long tacticId, String appointedSource, Map<String, String> appointedValue2FieldMap) {
        // Taken before any results are appended, so the pages loop below checks only entity names
        // already present on entry.
        List<String> entityNames = tacticResult.stream().map(row -> (String) row.getParserParam().get("entityName")).distinct().collect(Collectors.toList());
        List<DynamicObject> sourceDataList = sourceData.get(appointedSource);
        // Field overwriting needs both existing results and at least one appointed-source row;
        // only the first of those rows is read.
        if(!CollectionUtils.isEmpty(tacticResult) && !CollectionUtils.isEmpty(sourceDataList)) {//从已生成数据覆盖指定字段
            DynamicObject sourceDyn = sourceDataList.get(0);
            tacticResult.forEach(row -> {
                DynamicObject dyn = (DynamicObject) row.getParserParam().get("hisDy");
                DataEntityPropertyCollection collection = dyn.getDataEntityType().getProperties();
                String dynEntityName = (String) row.getParserParam().get("entityName");
                appointedValue2FieldMap.forEach((field, fieldSource) -> {
                    // Target fields the object's entity type does not define are skipped, so one
                    // mapping can serve several entities.
                    if(collection.get(field) == null){
                        return;
                    }
                    // For this entity a referenced object contributes its name and a Long
                    // contributes its decimal string, e.g. 1001 becomes "1001"; any other value
                    // type leaves the field unchanged.
                    if (HRStringUtils.equals(dynEntityName, "hrpi_emporgrelall")) {
                        // 任职经历根据源数据的名称或id文本更新
                        if(sourceDyn.get(fieldSource) instanceof DynamicObject){
                            dyn.set(field, ((DynamicObject)sourceDyn.get(fieldSource)).get("name"));
                        }else if(sourceDyn.get(fieldSource) instanceof Long){
                            dyn.set(field,String.valueOf(sourceDyn.get(fieldSource)));
                        }
                    } else {
                        try {
                            // Other entities take the source value as it is; a failing set is
                            // rethrown as a KDException with the cause's message.
                            dyn.set(field, sourceDyn.get(fieldSource));
                        }catch (Exception e){
                            throw new KDException(new ErrorCode("formatNewHisWithoutMap", e.getMessage()),"", e);
                        }
                    }
                });
            });
        }
        // 为尚未生成数据的实体生成新历史
        pages.forEach(page -> {
            // A page is built only when no existing result has its entity name, and the new
            // results are added to the caller's list through addAll.
            if(CollectionUtils.isEmpty(entityNames) || !entityNames.contains(page)){
                tacticResult.addAll(formatNewHisWithoutMap(sourceData, page, bizInfo, chgMode, tacticId, appointedSource, appointedValue2FieldMap));
            }
        });
    }

    /**
     * 直接新增生成历史数据
     *
     * @return 生成的历史数据
     * 注： 本方法主要是处理直接新增的历史表生成，符合平台字段的格式生成直接保存
     */

    public static List<ParserResult> formatNewHisWithoutMap(Map<String, List<DynamicObject>> sourceData, String changeObject, PerChgBizInfo bizInfo,
        String chgMode, long tacticId, String appointedSource, Map<String, String> appointedValue2FieldMap) {
        List<ParserResult> tacticResult = new ArrayList<>();
        // The cast requires the factory to return a DefaultEntityParser for this change object;
        // any other parser type fails the call with a ClassCastException.
        DefaultEntityParser parser = (DefaultEntityParser) EntityParserFactory.getInstance()
            .createParser(changeObject, bizInfo, chgMode, sourceData, tacticId);
        List<DynamicObject> source = sourceData.get(changeObject);
            // 人员实体直接新增时，使用字段的默认值
        if (HRStringUtils.equals(chgMode, ChgModeEnum.ADD_NEW.getChgMode())) {
            if(!HRStringUtils.isEmpty(appointedSource) && !CollectionUtils.isEmpty(sourceData.get(appointedSource))) {
                // 从源数据中取指定字段
                List<DynamicObject> appointedSourceList = sourceData.get(appointedSource);
                appointedSourceList.stream().filter(ParserUtil::filterCurrentFromOrigin).forEach(row -> {
                    tacticResult.add(formatTacticResult(parser, row, changeObject, appointedValue2FieldMap, bizInfo, null));
                });
                return tacticResult;
            }
            tacticResult.add(formatTacticResult(parser, null, changeObject, appointedValue2FieldMap, bizInfo, null));
            return tacticResult;
        } else {
            // Other modes build one object per source row passing
            // filterCurrentAndDataEffectFromOrigin, handing that row to formatNewDy.
            LOGGER.info("formatNewHisWithoutMap changeObject is {}", changeObject);
            if (null != source && source.size() != 0) {
                // Only the first appointed-source row is used, and it is shared by all rows. When
                // the appointed source is absent or empty it is null, and the field mapping is then
                // skipped.
                DynamicObject appointedDynamic = CollectionUtils.isEmpty(sourceData.get(appointedSource)) ? null : sourceData.get(appointedSource).get(0);
                source.stream().filter(ParserUtil::filterCurrentAndDataEffectFromOrigin).forEach(row -> {
                    tacticResult.add(formatTacticResult(parser, appointedDynamic, changeObject, appointedValue2FieldMap, bizInfo, row));
                });
                return tacticResult;
            } else {
                // No source rows for the change object gives an empty list rather than an error.
                LOGGER.warn("formatNewHisWithoutMap source is empty, changeObject is {}", changeObject);
                return tacticResult;
            }
        }
    }

    /**
     * Creates a history object with parser.formatNewDy from dataOrigin, which the add-new path
     * passes as null. When origin is given, each mapping entry copies source field v into target
     * field k through ParserUtil.setValue, but only for targets the entity type defines. Any
     * failure is logged with the field pair and rethrown as a KDException. The object is then
     * wrapped by the two-argument overload.
     */
    public static ParserResult formatTacticResult(DefaultEntityParser parser, DynamicObject origin, String changeObject, Map<String, String> appointedValue2FieldMap, PerChgBizInfo bizInfo, DynamicObject dataOrigin) {
        DynamicObject hisDy = parser.formatNewDy(dataOrigin);
        DataEntityPropertyCollection collection = hisDy.getDataEntityType().getProperties();
        if (origin != null) {
            appointedValue2FieldMap.forEach((k,v) -> {
                try{if(collection.get(k) != null){
                    ParserUtil.setValue(origin, v, hisDy, k, changeObject, bizInfo);
                }}catch (Exception e){
                    LOGGER.error("formatTacticResult error: source-{} target-{}", v,k);
                    throw new KDException(new ErrorCode("formatTacticResult", e.getMessage()),"", e);
                }
            });
        }
        return formatTacticResult(hisDy, changeObject);
    }

    /**
     * Wraps the object in a ParserResult whose parameter map holds exactly the hisDy and
     * entityName keys that the methods above read back.
     */
    public static ParserResult formatTacticResult(DynamicObject hisDy, String changeObject) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("hisDy", hisDy);
        map.put("entityName", changeObject);
        ParserResult parserResult = new ParserResult();
        parserResult.setParserParam(map);
        return parserResult;
    }
}
