package kd.sdk.hr.hpfs.business.perchg.bizentity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgLogEntryDto;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

/**
 * 人员变动业务信息：一张单据的一次变动。
 * The bill fields (billId ... oldErfileId) come with the message and are parsed from JSON, so the
 * class keeps a public no-arg constructor and a setter per message field; the other fields are
 * filled while the change runs.
 */
public class PerChgBizInfo {

    /**
     * 单据id
     */
    private Long billId;

    /**
     * 单据来源（单据实体编码）
     */
    private String billSource;

    private String billNo;

    /**
     * 变动操作id
     */
    private Long actionId;

    /**
     * 生效日期
     */
    private Date bsed;

    /**
     * Ids of the bill's rows per entity, e.g. {"hdm_transferbill": [1001]}.
     */
    private Map<String, List<Long>> dataRow;

    /**
     * Values the bill hands over by name, read by rule rows that name an RPC parameter.
     */
    private Map<String, Object> valueMap;

    /**
     * These are the ids of the person model before the change. getOldPersonModelId reads them by
     * entity name.
     */
    private Long oldPersonId;

    private Long oldEmployeeId;

    private Long oldComempId;

    private Long oldDepempId;

    private Long oldErfileId;

    /**
     * New ids are set as the change runs. No new erfile id is held here; PerChgBizResult takes it
     * from the change record entries.
     */
    private Long newPersonId;

    private Long newEmployeeId;

    private Long newComempId;

    private Long newDepempId;

    /**
     * 业务事件id（hrpi_event）
     */
    private Long eventId;

    private String eventEntity;

    /**
     * 变动事件id（变动类别的事件）
     */
    private Long chgEventId;

    private Long ruleId;

    private DynamicObject chgRule;

    /**
     * PerChgBizResult.success(bizInfo) reports this value as recordId.
     */
    private Long chgrecordId;

    /**
     * Change-record entries per entity; written to hpfs_chgrecord.entryentity.
     */
    private final Map<String, List<ChgRecordEntryDto>> idsRecord = new LinkedHashMap<>();

    /**
     * Log entries per entity and data id; written to hpfs_chglog.entryentity.
     */
    private final Map<String, Map<Long, ChgLogEntryDto>> logEntryMap = new LinkedHashMap<>();

    /**
     * Flow type per tactic id, from the change strategy.
     */
    private Map<Long, String> tacticFlowTypeMap;

    /**
     * Entities whose failed HRPI validation fails the whole change; empty unless the strategy has
     * required entries.
     */
    private Set<String> entityName2ErrorIfVerificationFail = new HashSet<>();

    /**
     * Guide-base plug-in rows run for this change, in run order.
     */
    private final List<DynamicObject> pluginEntry = new ArrayList<>();

    /**
     * Plug-in number to its result: "" on success, the error message on failure.
     */
    private final Map<String, String> pluginResMap = new HashMap<>();

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    /**
     * Keys are entity numbers and values are row ids, so one bill can name rows of several
     * entities.
     */
    public Map<String, List<Long>> getDataRow() {
        return dataRow;
    }

    public void setDataRow(Map<String, List<Long>> dataRow) {
        this.dataRow = dataRow;
    }

    public Map<String, Object> getValueMap() {
        return valueMap;
    }

    public void setValueMap(Map<String, Object> valueMap) {
        this.valueMap = valueMap;
    }

    public Long getOldPersonId() {
        return oldPersonId;
    }

    public void setOldPersonId(Long oldPersonId) {
        this.oldPersonId = oldPersonId;
    }

    public Long getOldEmployeeId() {
        return oldEmployeeId;
    }

    public void setOldEmployeeId(Long oldEmployeeId) {
        this.oldEmployeeId = oldEmployeeId;
    }

    public Long getOldComempId() {
        return oldComempId;
    }

    public void setOldComempId(Long oldComempId) {
        this.oldComempId = oldComempId;
    }

    public Long getOldDepempId() {
        return oldDepempId;
    }

    public void setOldDepempId(Long oldDepempId) {
        this.oldDepempId = oldDepempId;
    }

    public Long getOldErfileId() {
        return oldErfileId;
    }

    public void setOldErfileId(Long oldErfileId) {
        this.oldErfileId = oldErfileId;
    }

    /**
     * The old id of a person-model entity, 0 when there is none. Primitive, so callers comparing
     * it with a Long compare values.
     */
    public long getOldPersonModelId(String entityName) {
        Long oldId;
        // A null entity name throws NullPointerException here, because the switch is on a String.
        switch (entityName) {
            case "hrpi_person":
                oldId = oldPersonId;
                break;
            case "hrpi_employee":
                oldId = oldEmployeeId;
                break;
            case "hrpi_cmpemp":
                oldId = oldComempId;
                break;
            case "hrpi_depemp":
                oldId = oldDepempId;
                break;
            case "hspm_ermanfile":
                oldId = oldErfileId;
                break;
            default:
                oldId = null;
        }
        // 0 means no id. An unset old id and an unlisted entity both give 0, and callers cannot
        // tell them apart.
        return oldId == null ? 0L : oldId;
    }

    public Long getNewPersonId() {
        return newPersonId;
    }

    public void setNewPersonId(Long newPersonId) {
        this.newPersonId = newPersonId;
    }

    public Long getNewEmployeeId() {
        return newEmployeeId;
    }

    public void setNewEmployeeId(Long newEmployeeId) {
        this.newEmployeeId = newEmployeeId;
    }

    public Long getNewComempId() {
        return newComempId;
    }

    public void setNewComempId(Long newComempId) {
        this.newComempId = newComempId;
    }

    public Long getNewDepempId() {
        return newDepempId;
    }

    public void setNewDepempId(Long newDepempId) {
        this.newDepempId = newDepempId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEventEntity() {
        return eventEntity;
    }

    public void setEventEntity(String eventEntity) {
        this.eventEntity = eventEntity;
    }

    public Long getChgEventId() {
        return chgEventId;
    }

    public void setChgEventId(Long chgEventId) {
        this.chgEventId = chgEventId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public DynamicObject getChgRule() {
        return chgRule;
    }

    public void setChgRule(DynamicObject chgRule) {
        this.chgRule = chgRule;
    }

    public Long getChgrecordId() {
        return chgrecordId;
    }

    public void setChgrecordId(Long chgrecordId) {
        this.chgrecordId = chgrecordId;
    }

    /**
     * The live map: callers add, replace and remove entries in it.
     */
    public Map<String, List<ChgRecordEntryDto>> getIdsRecord() {
        return idsRecord;
    }

    /**
     * Appends one change-record entry to the entity's list.
     */
    public void setIdsRecord(String entityName, ChgRecordEntryDto recordEntry) {
        // The first entry for an entity creates its list. Duplicates are kept in insertion order,
        // and success(bizInfo) reads the last one.
        idsRecord.computeIfAbsent(entityName, key -> new ArrayList<>()).add(recordEntry);
    }

    public Map<String, Map<Long, ChgLogEntryDto>> getLogEntryMap() {
        return logEntryMap;
    }

    /**
     * Puts the log entry of one data row; an entry for the same entity and id is replaced.
     */
    public void setLogEntryMap(String entityName, long dataId, ChgLogEntryDto logEntry) {
        // Inner maps keep insertion order, so log entries stay in the order their rows were first
        // put. Replacing an entry keeps its place.
        logEntryMap.computeIfAbsent(entityName, key -> new LinkedHashMap<>()).put(dataId, logEntry);
    }

    public Map<Long, String> getTacticFlowTypeMap() {
        return tacticFlowTypeMap;
    }

    /**
     * Stays null until the strategy is read; callers must set it before looking up a tactic.
     */
    public void setTacticFlowTypeMap(Map<Long, String> tacticFlowTypeMap) {
        this.tacticFlowTypeMap = tacticFlowTypeMap;
    }

    public Set<String> getEntityName2ErrorIfVerificationFail() {
        return entityName2ErrorIfVerificationFail;
    }

    /**
     * Replaces the whole set. A null passed here is stored as is, in place of the default empty
     * set.
     */
    public void setEntityName2ErrorIfVerificationFail(Set<String> entityName2ErrorIfVerificationFail) {
        this.entityName2ErrorIfVerificationFail = entityName2ErrorIfVerificationFail;
    }

    /**
     * This is the live list, so callers see later additions.
     */
    public List<DynamicObject> getPluginEntry() {
        return pluginEntry;
    }

    public void addPluginEntry(DynamicObject plugin) {
        pluginEntry.add(plugin);
    }

    public Map<String, String> getPluginResMap() {
        return pluginResMap;
    }

    /**
     * A second result for the same plug-in number replaces the first.
     */
    public void putPluginResMap(String pluginNumber, String result) {
        pluginResMap.put(pluginNumber, result);
    }
}
