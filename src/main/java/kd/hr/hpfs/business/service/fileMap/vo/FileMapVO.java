/*
 * Describes one source-to-target field mapping together with an operation type and two person
 * flags: whether person info is loaded back and whether it is written back. The full constructor
 * derives both flags from the source field's prefix, built from the current ISV id plus a suffix.
 * No setters exist, so every value is fixed once the object is constructed.
 */
package kd.hr.hpfs.business.service.fileMap.vo;

import java.io.Serializable;

import kd.bos.isv.ISVService;
import kd.hr.hbp.common.util.HRStringUtils;

public class FileMapVO implements Serializable {

    private static final long serialVersionUID = 3828180089407891207L;

    /**
     * 来源字段(A侧)
     */
    private String sourceField;
    /**
     * 目标字段
     */
    private String targetField;

    /**
     * 可反查人员标志 加载人员信息
     */
    private boolean loadpersoninfo;
    /**
     * 可反写人员标志 保存人员信息
     */
    private boolean writepersoninfo;

    /**
     * 操作类型
     */
    private String operateType;

    /**
     * Field initializers run before the constructor body, so the ISV id is already available when
     * the prefix checks use it.
     */
    private final String isv = ISVService.getISVInfo().getId();

    private final static String SUFFIX_B = "_b";

    private final static String SUFFIX_A = "_a";


    /**
     * Leaves the fields null and both flags false, and nothing can change them afterwards.
     */
    public FileMapVO() {

    }

    public FileMapVO(String sourceField, String targetField, String operateType) {
        // sourceField must be non-null, because the prefix checks below call startsWith on it.
        this.sourceField = sourceField;
        this.targetField = targetField;

        // A missing operation type falls back to "new", so getOperateType returns "new" for such
        // mappings.
        if (HRStringUtils.isEmpty(operateType)) {
            this.operateType = "new";
        } else {
            this.operateType = operateType;
        }
        // 按来源字段前缀确定反查、反写标志
        if (sourceField.startsWith(isv.concat(SUFFIX_A))) {
            loadpersoninfo = true;
            writepersoninfo = true;
        } else if (sourceField.startsWith(isv.concat(SUFFIX_B))) {
            // Only this prefix turns write-back off: with ISV id "abc", a source field
            // "abc_b_name" is loaded but not written, while "abc_a_name" does both.
            loadpersoninfo = true;
            writepersoninfo = false;
        } else {
            // Any other source field, including one without the ISV prefix, gets the same flags as
            // the "_a" case.
            loadpersoninfo = true;
            writepersoninfo = true;
        }
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getTargetField() {
        return targetField;
    }

    public boolean isLoadpersoninfo() {
        return loadpersoninfo;
    }

    public boolean isWritepersoninfo() {
        return writepersoninfo;
    }

    public String getOperateType() {
        return operateType;
    }
}
