/*
 * Singleton factory that returns a DefaultEntityParser for an entity. One overload returns it with
 * source rows, origin rows and a table mapping already set; the other returns it bare. It also
 * exposes a map held per thread, which starts empty on each thread.
 */
package kd.hr.hpfs.business.perchg.parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hpfs.business.perchg.parser.parserentity.DefaultEntityParser;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;

/**
 * 解析器工厂：按映射方案或直接新增/更新创建实体解析器
 */
public class EntityParserFactory {

    /**
     * 同一映射方案内各解析器共享的参数，方案解析完成后由调用方清除
     */
    public static final ThreadLocal<Map<String, Object>> SHAREPARAM = ThreadLocal.withInitial(HashMap::new);

    private static final EntityParserFactory ENTITY_PARSER_FACTORY = new EntityParserFactory();

    public static EntityParserFactory getInstance() {
        return ENTITY_PARSER_FACTORY;
    }

    /**
     * 按映射方案的表映射创建解析器
     */
    public Parser createParser(String entityName, DynamicObject chgRule, DynamicObject mappingPlan, List<DynamicObject> sourceEntityData,
                               List<DynamicObject> originEntityData, PerChgBizInfo bizInfo, DynamicObject tableMapping, String chgMode,
                               Map<String, List<DynamicObject>> sourceData, long tacticId) {
        // setMapping turns null source or origin lists into empty ones, so the parser's loop
        // simply produces nothing for them.
        DefaultEntityParser parser = new DefaultEntityParser(entityName, bizInfo, chgMode, tacticId);
        parser.setMapping(sourceEntityData, originEntityData, tableMapping);
        return parser;
    }

    /**
     * 创建无映射方案的解析器，用于直接新增或更新历史数据
     */
    public Parser createParser(String entityName, PerChgBizInfo bizInfo, String chgMode, Map<String, List<DynamicObject>> sourceData, long tacticId) {
        // Without setMapping the source list stays empty, so addNewAndEffectParser on this parser
        // returns an empty list.
        return new DefaultEntityParser(entityName, bizInfo, chgMode, tacticId);
    }
}
