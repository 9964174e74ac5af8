/*
 * Holds one mapping group: the source entry number and target entity that identify it, plus a list
 * of field-level FileMapVO mappings. Equality and hashing use only those two strings, so sets and
 * map keys treat two groups with the same pair as duplicates whatever their field lists hold. The
 * field list is set after construction and stays null until setFileMapVOList is called.
 */
package kd.hr.hpfs.business.service.fileMap.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.hr.hbp.common.util.HRStringUtils;

public class FileMapManagerVO implements Serializable {

    private static final long serialVersionUID = 3545485793477683070L;

    /**
     * 来源实体
     */
    private String sourceEntity;

    /**
     * 目标实体
     */
    private final String targetEntity;

    /**
     * 字段映射集合
     */
    private List<FileMapVO> fileMapVOList;

    /**
     * 单据编码、分录编码
     */
    private final String sourceEntryNumber;

    /**
     * Only the two identifying strings are fixed here; sourceEntity has no accessor, and the field
     * list is filled through its setter.
     */
    public FileMapManagerVO(String sourceEntryNumber, String targetEntity) {
        this.sourceEntryNumber = sourceEntryNumber;
        this.targetEntity = targetEntity;
    }

    public String getSourceEntryNumber() {
        return sourceEntryNumber;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public List<FileMapVO> getFileMapVOList() {
        return fileMapVOList;
    }

    public void setFileMapVOList(List<FileMapVO> fileMapVOList) {
        this.fileMapVOList = fileMapVOList;
    }

    @Override
    public int hashCode() {

        // Hashes exactly the two fields that equals compares, so equal groups always share a hash
        // code; Objects.hash also accepts null values.
        return Objects.hash(this.sourceEntryNumber, this.targetEntity);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without reaching the casts
        // below.
        if (!(obj instanceof FileMapManagerVO)) {
            return false;
        }
        FileMapManagerVO otherVO = (FileMapManagerVO) obj;
        return HRStringUtils.equals(this.getSourceEntryNumber(), otherVO.getSourceEntryNumber()) && HRStringUtils.equals(this.getTargetEntity(), otherVO.getTargetEntity());
    }
}
