package kd.hr.hpfs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 元数据工具。
 */
public class MetaUtils {

    /**
     * 根据扩展业务实体编码获取源业务实体编码.
     * The source is the form the extension inherits from: the last id of its inherit path
     * (bos_formmeta.inheritpath lists the ancestors from the root down to the parent). A form with
     * no inherit path, or one whose parent is not found, is its own source.
     */
    public static String getSourceEntityNum(String number) {
        HRBaseServiceHelper formMetaHelper = new HRBaseServiceHelper("bos_formmeta");
        DynamicObject formMeta = formMetaHelper.queryOne("inheritpath", new QFilter[]{new QFilter("number", "=", number)});
        // An unknown form number comes back unchanged, so the result is never null when number is
        // non-null.
        if (formMeta == null) {
            return number;
        }
        String inheritPath = formMeta.getString("inheritpath");
        if (inheritPath == null || inheritPath.trim().isEmpty()) {
            return number;
        }
        // inheritpath is comma-separated with the root first. For example, "101,205" yields parent
        // id 205, because the last id is the direct parent.
        String[] parents = inheritPath.split(",");
        String parentId = parents[parents.length - 1].trim();
        // A second lookup turns the parent id into its number. If the parent row is missing, the
        // form's own number is returned.
        DynamicObject parent = formMetaHelper.queryOne("number", new QFilter[]{new QFilter("id", "=", parentId)});
        return parent == null ? number : parent.getString("number");
    }
}
