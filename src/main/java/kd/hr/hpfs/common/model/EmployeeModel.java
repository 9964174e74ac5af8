/*
 * Mutable bean pairing an old and a new person id with a sync type for each; all four fields start
 * null and are set only through setters, so a reader must check for null before use.
 */
package kd.hr.hpfs.common.model;

/**
 * 人员与系统用户同步：原人员与新人员各自的同步方式。
 */
public class EmployeeModel {

    private Long oldPersonId;

    private Long newPersonId;

    /**
     * 新人员的同步方式
     */
    private String syncType;

    /**
     * 原人员的同步方式
     */
    private String oldSyncType;

    public Long getOldPersonId() {
        return oldPersonId;
    }

    public void setOldPersonId(Long oldPersonId) {
        this.oldPersonId = oldPersonId;
    }

    public Long getNewPersonId() {
        return newPersonId;
    }

    public void setNewPersonId(Long newPersonId) {
        this.newPersonId = newPersonId;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    /**
     * Kept apart from syncType, so the old and the new person can sync differently.
     */
    public String getOldSyncType() {
        return oldSyncType;
    }

    public void setOldSyncType(String oldSyncType) {
        this.oldSyncType = oldSyncType;
    }
}
