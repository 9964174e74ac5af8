/*
 * Holds one parser output as a string-keyed map, set by the parser and read by whoever consumes
 * the results.
 */
package kd.hr.hpfs.business.perchg.parser;

import java.util.Map;

/**
 * 解析结果：parserParam 中 "hisDy" 为生成的历史数据，"entityName" 为其实体编码
 */
public class ParserResult {

    private Map<String, Object> parserParam;

    public Map<String, Object> getParserParam() {
        return parserParam;
    }

    public void setParserParam(Map<String, Object> parserParam) {
        this.parserParam = parserParam;
    }
}
