/*
 * Builds a comma-separated field list for a query by walking the entity's metadata properties in
 * order, leaving out entry collections and any names the caller excludes.
 */
package kd.hr.hpfs.business.utils;

import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 人员通用工具
 */
public class PersonGenericUtil {

    private PersonGenericUtil() {
    }

    /**
     * 实体的全部字段名（不含分录），以逗号连接，可作为查询字段
     *
     * @param entityName 实体编码
     * @param excludeProps 排除的字段名
     */
    public static String getAllProps(String entityName, Set<String> excludeProps) {
        StringJoiner props = new StringJoiner(",");
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties().values()) {
            // Multi-select base data properties pass this test and are kept as fields, while other
            // entry properties are left out.
            boolean isEntry = property instanceof EntryProp && !(property instanceof MulBasedataProp);
            // excludeProps must be non-null. If no property remains, the result is an empty
            // string.
            if (!isEntry && !excludeProps.contains(property.getName())) {
                props.add(property.getName());
            }
        }
        return props.toString();
    }
}
