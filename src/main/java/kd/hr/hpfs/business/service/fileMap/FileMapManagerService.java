/*
 * Adds entry rows and sub-entry rows to the transfer-mapping records from caller-supplied mapping
 * VOs, and keeps the hpfs_personfield records in step with target entity metadata.
 * saveFileMapManager loads the records linked to the given business bills. For each VO it finds or
 * creates an entry row keyed by source entry and target entity, refreshes that target's person
 * fields, then appends any missing field pairs as sub-entry rows, and finally saves every record
 * in one operation. isHcf picks between two parallel paths, one on the plain fields and one on the
 * "_c" fields. New rows get sequence numbers that continue from the last existing row.
 */
package kd.hr.hpfs.business.service.fileMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.repository.RepositoryUtils;
import kd.hr.hpfs.business.domain.repository.perchg.ChgMappingRepository;
import kd.hr.hpfs.business.service.fileMap.vo.FileMapManagerVO;
import kd.hr.hpfs.business.service.fileMap.vo.FileMapVO;
import kd.hr.hpfs.common.fieldmap.constanst.FieldTypeEnum;
import kd.hr.hpfs.common.fieldmap.constanst.MultiLangEnumBridge;
import kd.hr.hpfs.common.utils.MetaUtils;
import kd.sdk.hr.common.constants.FileMapManagerConstants;

/**
 * 档案流转映射表服务实现类
 */
public class FileMapManagerService implements IFileMapManagerService, FileMapManagerConstants {

    private static final Log LOGGER = LogFactory.getLog(FileMapManagerService.class);

    /**
     * Name of the ordering property on both entry and sub-entry rows; initSeq reads it and the add
     * methods write it.
     */
    private static final String SEQ = "seq";

    private static final String C_SUFFIX = "_c";

    /**
     * Joined with the target entity number by "_" to form the distributed lock key, for example
     * "hpfspersonfields_T" for target T.
     */
    private static final String LOCK_PREFIX = "hpfspersonfields";
    /**
     * Wait passed to tryLock; if the lock is not obtained within it, the person-field refresh is
     * skipped with a warning.
     */
    private static final Long LOCK_TIME_OUT = 10000L;

    /**
     * 新增业务项流转映射表实体 <br>
     *
     * @param sourceEntitys        业务实体全名集合
     * @param fileMapManagerList   档案流转映射表映射vo
     * @param isHcf                    标记异动2.0
     */
    @Override
    public  void saveFileMapManager(List<String> sourceEntitys, List<FileMapManagerVO> fileMapManagerList, boolean isHcf) {
        // Loads the mapping records whose personnelbusinessbill is in sourceEntitys; if none
        // match, nothing is changed or saved.
        DynamicObject[] array = getFileMapDys(sourceEntitys);
        if (array == null || array.length == 0) {
            return;
        }
        // Each record is changed in place; along the way both paths save hpfs_personfield records
        // separately, before the final save below.
        for (DynamicObject dy : array) {
            if (isHcf) {
                addOrUpdateEntryEntityForHcf(dy, fileMapManagerList);
            } else {
                addOrUpdateEntryEntity(dy, fileMapManagerList);
            }
        }
        // The records come from one repository query, so the first record's type names the entity
        // for the batch save.
        String entityNumber = array[0].getDataEntityType().getName();

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", Boolean.TRUE.toString());

        // One save call stores every record with its new rows; its OperationResult is not
        // inspected here, unlike the person-field saves.
        OperationServiceHelper.executeOperate("save", entityNumber, array, option);
    }

    @Override
    public void setSubEntryEntity(DynamicObjectCollection srcSubEntryEntityDys, IFormView view) {
        // Appends one new view row per source row and copies seven fields; rows already in the
        // view are kept, so a second call adds the same rows again.
        DynamicObjectCollection targetSubEntryEntityDys = view.getModel().getEntryEntity("subentryentity");
        DynamicObject targetSubEntryEntityDy;
        for (DynamicObject srcSubEntryEntityDy : srcSubEntryEntityDys) {
            targetSubEntryEntityDy = targetSubEntryEntityDys.addNew();
            targetSubEntryEntityDy.set("sourcefield", srcSubEntryEntityDy.get("sourcefield"));
            targetSubEntryEntityDy.set("sourcefieldtag", srcSubEntryEntityDy.get("sourcefieldtag"));
            targetSubEntryEntityDy.set("targetfieldnew", srcSubEntryEntityDy.get("targetfieldnew"));
            targetSubEntryEntityDy.set("loadpersoninfo", srcSubEntryEntityDy.get("loadpersoninfo"));
            targetSubEntryEntityDy.set("writepersoninfo", srcSubEntryEntityDy.get("writepersoninfo"));
            targetSubEntryEntityDy.set("ispkid", srcSubEntryEntityDy.get("ispkid"));
            targetSubEntryEntityDy.set("isedit", srcSubEntryEntityDy.get("isedit"));
        }
    }

    @Override
    public void setSubEntryEntityC(DynamicObjectCollection srcSubEntryEntityDys, IFormView view) {
        // Same copy as setSubEntryEntity, but on the "_c" sub-entry and its "_c" field names.
        DynamicObjectCollection targetSubEntryEntityDys = view.getModel().getEntryEntity("subentryentity_c");
        DynamicObject targetSubEntryEntityDy;
        for (DynamicObject srcSubEntryEntityDy : srcSubEntryEntityDys) {
            targetSubEntryEntityDy = targetSubEntryEntityDys.addNew();
            targetSubEntryEntityDy.set("sourcefield_c", srcSubEntryEntityDy.get("sourcefield_c"));
            targetSubEntryEntityDy.set("sourcefieldtag_c", srcSubEntryEntityDy.get("sourcefieldtag_c"));
            targetSubEntryEntityDy.set("targetfieldnew_c", srcSubEntryEntityDy.get("targetfieldnew_c"));
            targetSubEntryEntityDy.set("loadpersoninfo_c", srcSubEntryEntityDy.get("loadpersoninfo_c"));
            targetSubEntryEntityDy.set("writepersoninfo_c", srcSubEntryEntityDy.get("writepersoninfo_c"));
            targetSubEntryEntityDy.set("ispkid_c", srcSubEntryEntityDy.get("ispkid_c"));
            targetSubEntryEntityDy.set("isedit_c", srcSubEntryEntityDy.get("isedit_c"));
        }
    }

    /**
     * 根据扩展业务实体获取源业务实体
     *
     * @param number 扩展业务实体全名
     * @return 返回源业务实体类型
     */
    @Override
    public MainEntityType getEntityNameByExtEntityName(String number) {
        // The extended entity number is first mapped to its source entity number, and that
        // number's metadata is returned.
        return MetadataServiceHelper.getDataEntityType(MetaUtils.getSourceEntityNum(number));
    }

    /**
     * 实时更新人事信息项，新增或修改动态对象
     *
     * @param entryentityDy 档案流转映射表
     */
    @Override
    public void insertOrUpdatePersonfields(DynamicObject entryentityDy) {
        // Whether the row type has a "targetentity_c" property decides which target field is read,
        // so rows from both entry paths can use this method.
        DataEntityPropertyCollection properties = entryentityDy.getDynamicObjectType().getProperties();
        String targetEntity = null;
        if (properties.containsKey("targetentity_c")) {
            // Prefers the referenced entity's id; when that is empty, falls back to the raw
            // property value, which may hold a plain string.
            targetEntity = entryentityDy.getString("targetentity_c.id");
            if (StringUtils.isEmpty(targetEntity)) {
                targetEntity = entryentityDy.getString("targetentity_c");
            }
        } else {
            targetEntity = entryentityDy.getString("targetentity.id");
            if (StringUtils.isEmpty(targetEntity)) {
                targetEntity = entryentityDy.getString("targetentity");
            }
        }

        // Only null stops here, when both reads return null; an empty string goes on to the lock
        // and the refresh.
        if (targetEntity == null) {
            LOGGER.info("FileMapManagerService.insertOrUpdatePersonfields targetentity is empty");
            return;
        }
        // One lock per target entity, so refreshes of the same target run one at a time while
        // different targets can run in parallel.
        String dlockKey = String.join("_", LOCK_PREFIX, targetEntity);
        // try-with-resources closes the lock on exit, including when the refresh throws.
        try (DLock dLock = DLock.create(dlockKey)) {
            // A timed-out wait is not retried; the caller goes on to build sub-entries from
            // whatever person fields already exist.
            if (dLock.tryLock(LOCK_TIME_OUT)) {
                insertOrUpdatePersonfields(targetEntity);
            } else {
                LOGGER.warn("insertOrUpdatePersonfields#hpfspersonfields tryLock overTime");
            }
        }
    }

    /**
     * 实时更新人事信息项，新增或修改动态对象
     */
    public void insertOrUpdatePersonfields(String targetEntity) {
        // Upserts one hpfs_personfield record per field of the target entity's metadata and saves
        // them together; this overload takes no lock itself.
        MainEntityType targetDataEntityType = MetadataServiceHelper.getDataEntityType(targetEntity);
        Map<String, IDataEntityProperty> allFields = targetDataEntityType.getAllFields();
        // The "id" property is added to the field map when present, so the primary key also gets a
        // person-field record with number "id".
        boolean hasId = targetDataEntityType.getProperties().containsKey("id");
        if (hasId) {
            allFields.put("id", targetDataEntityType.getProperties().get("id"));
        }

        // 查询现有的人事信息项
        DynamicObject[] personFieldsDys = getPersonFields(targetEntity);
        // Mutable copy of the existing records; new records are appended to it, so one save both
        // updates and inserts.
        List<DynamicObject> personFieldList = new ArrayList<>(Arrays.asList(personFieldsDys));
        // Indexed by number; if two existing records share a number, only the first is found and
        // updated.
        Map<String, DynamicObject> numberAndDynamicObject = Arrays.stream(personFieldsDys).collect(
            Collectors.toMap(data -> data.getString("number"), data -> data, (o1, o2) -> o1));

        // Existing records whose number is no longer a field of the entity are saved unchanged;
        // nothing is deleted.
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            String key = entry.getKey();
            DynamicObject dynamicObject = numberAndDynamicObject.get(key);
            if (Objects.isNull(dynamicObject)) {
                // 不包含该信息项新增动态对象并加入集合
                dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("hpfs_personfield"));
                personFieldList.add(dynamicObject);
            }
            IDataEntityProperty value = entry.getValue();
            dynamicObject.set("number", key);
            // A property with no display name gets the name "id".
            dynamicObject.set("name", value.getDisplayName() == null ? new LocaleString("id") : value.getDisplayName());
            // The field type is looked up by the property's implementation class name; an unknown
            // class gives an empty type text.
            FieldTypeEnum fieldTypeByClassName = FieldTypeEnum.getFieldTypeByClassName(value.getClass().getName());
            String fieldType = null;
            if (Objects.isNull(fieldTypeByClassName)) {
                fieldType = "";
            } else {
                MultiLangEnumBridge multiLangEnumBridge = fieldTypeByClassName.getMultiLangEnumBridge();
                fieldType = multiLangEnumBridge.loadKDString();
            }
            dynamicObject.set("fieldtype", fieldType);
            // Storing the target entity number lets getPersonFields and the sub-entry methods find
            // these records again by targetentity.
            dynamicObject.set("targetentity", targetEntity);
        }

        // 调用保存接口
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "hpfs_personfield",
            personFieldList.toArray(new DynamicObject[0]), OperateOption.create());
        // A failed save is only logged; callers are not told and go on with the person fields as
        // they are stored.
        if (!operationResult.isSuccess()) {
            LOGGER.error("####FieldRelationEdit.realTimeUpdatePersonFields", operationResult.getMessage());
        }
    }

    /**
     * 实时更新人事信息项，新增或修改动态对象_c
     *
     * @param entryEntityDy 档案流转映射表
     */
    @Override
    public void insertOrUpdatePersonFieldsOfC(DynamicObject entryEntityDy) {
        // Reads the target only from "targetentity_c" (id first, then raw value) and runs the same
        // upsert as insertOrUpdatePersonfields(String), without the lock; changes to one copy
        // should be made in both.
        String targetEntity = entryEntityDy.getString("targetentity_c.id");
        if (StringUtils.isEmpty(targetEntity)) {
            targetEntity = entryEntityDy.getString("targetentity_c");
        }

        MainEntityType targetDataEntityType = MetadataServiceHelper.getDataEntityType(targetEntity);
        Map<String, IDataEntityProperty> allFields = targetDataEntityType.getAllFields();
        boolean hasId = targetDataEntityType.getProperties().containsKey("id");
        if (hasId) {
            allFields.put("id", targetDataEntityType.getProperties().get("id"));
        }

        // 查询现有的人事信息项
        DynamicObject[] personFieldsDys = getPersonFields(targetEntity);
        List<DynamicObject> personFieldList = new ArrayList<>(Arrays.asList(personFieldsDys));
        Map<String, DynamicObject> numberAndDynamicObject = Arrays.stream(personFieldsDys).collect(
            Collectors.toMap(data -> data.getString("number"), data -> data, (o1, o2) -> o1));

        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            String key = entry.getKey();
            DynamicObject dynamicObject = numberAndDynamicObject.get(key);
            if (Objects.isNull(dynamicObject)) {
                // 不包含该信息项新增动态对象并加入集合
                dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("hpfs_personfield"));
                personFieldList.add(dynamicObject);
            }
            IDataEntityProperty value = entry.getValue();
            dynamicObject.set("number", key);
            dynamicObject.set("name", value.getDisplayName() == null ? new LocaleString("id") : value.getDisplayName());
            FieldTypeEnum fieldTypeByClassName = FieldTypeEnum.getFieldTypeByClassName(value.getClass().getName());
            String fieldType;
            if (Objects.isNull(fieldTypeByClassName)) {
                fieldType = "";
            } else {
                MultiLangEnumBridge multiLangEnumBridge = fieldTypeByClassName.getMultiLangEnumBridge();
                fieldType = multiLangEnumBridge.loadKDString();
            }
            dynamicObject.set("fieldtype", fieldType);
            dynamicObject.set("targetentity", targetEntity);
        }

        // 调用保存接口
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "hpfs_personfield",
            personFieldList.toArray(new DynamicObject[0]), OperateOption.create());
        if (!operationResult.isSuccess()) {
            LOGGER.error("####FieldRelationEdit.insertOrUpdatePersonFieldsOfC", operationResult.getMessage());
        }
    }

    /**
     * 异动2.0-添加或修改entryentity
     */
    private void addOrUpdateEntryEntityForHcf(DynamicObject dy, List<FileMapManagerVO> fileMapManagerList) {
        // Resolves every target entity id in the VO list to its bos_entityobject record with one
        // query, used when new rows are created.
        Map<String, DynamicObject> entityobjectMap = getEntityobjectMap(fileMapManagerList);

        DynamicObjectCollection entryCol = dy.getDynamicObjectCollection("entryentity_c");
        if (entryCol == null) {
            // 异常
            entryCol = new DynamicObjectCollection();
        }
        // Existing rows are keyed by append(sourceentry, target id), for example "A;T;"; if two
        // rows share a key, the later one wins.
        Map<String, DynamicObject> entryNumberMap = entryCol.stream().collect(Collectors.toMap(entry -> append(entry.getString("sourceentry_c"), entry.getString("targetentity_c.id")),
                entry -> entry, (entry1, entry2) -> entry2));
        // New entry rows are numbered after the last existing row's seq.
        int seq = initSeq(entryCol);

        for (FileMapManagerVO fileMapManagerVO : fileMapManagerList) {
            String sourceEntryNumber = fileMapManagerVO.getSourceEntryNumber();
            String key;
            // A VO with no source entry number maps to the reserved "n_extinfo_fields" entry, so
            // all such VOs for one target share one row.
            if (HRStringUtils.isEmpty(sourceEntryNumber)) {
                key = append("n_extinfo_fields", fileMapManagerVO.getTargetEntity());
            } else {
                key = append(fileMapManagerVO.getSourceEntryNumber(), fileMapManagerVO.getTargetEntity());
            }
            DynamicObject entryDy = entryNumberMap.get(key);
            // Only a missing row is created; an existing row keeps its target, seq, preset flag
            // and source fields unchanged.
            if (entryDy == null) {
                entryDy = entryCol.addNew();
                // If the target id was not found in bos_entityobject, the map gives null and the
                // row's target stays empty.
                entryDy.set("targetentity_c", entityobjectMap.get(fileMapManagerVO.getTargetEntity()));
                entryDy.set(SEQ, seq++);
                // "0" marks the row as not system-preset.
                entryDy.set("srcentryissyspreset_c", "0");

                if (HRStringUtils.isEmpty(sourceEntryNumber)) {
                    entryDy.set("sourceentry_c", "n_extinfo_fields");
                    entryDy.set("billinfogroup_c",
                        ResManager.loadKDString("自定义字段分组", "FileMapManagerService_0", "hr-hpfs-business"));
                } else {
                    entryDy.set("sourceentry_c", fileMapManagerVO.getSourceEntryNumber());
                }
                // addOrUpdateSubEntryEntityForHcf reads this back, as a reference number or as a
                // raw value, to load the source entity's metadata.
                entryDy.set("sourceentity_c", sourceEntryNumber);
            }
            // Person fields are refreshed before the sub-entries because the sub-entry step looks
            // up hpfs_personfield by number; fields that are not stored yet cannot be linked.
            insertOrUpdatePersonfields(entryDy);
            addOrUpdateSubEntryEntityForHcf(entryDy, fileMapManagerVO.getFileMapVOList());
        }
    }

    /**
     * Ids missing from bos_entityobject are simply absent from the map; distinct() keeps the query
     * list free of repeats.
     */
    private Map<String, DynamicObject> getEntityobjectMap(List<FileMapManagerVO> fileMapManagerList) {
        List<String> targetEntityNumbers = fileMapManagerList.stream().map(fileMapManagerVO -> fileMapManagerVO.getTargetEntity()).distinct().collect(Collectors.toList());
        DynamicObject[] entityobjects = RepositoryUtils.queryDynamicObjects("bos_entityobject", null, new QFilter("id", "in", targetEntityNumbers));
        return Arrays.stream(entityobjects).collect(Collectors.toMap(entity -> entity.getString("id"), Function.identity()));
    }

    /**
     * 添加或修改entryentity
     */
    private void addOrUpdateEntryEntity(DynamicObject dy, List<FileMapManagerVO> fileMapManagerList) {
        // Same steps as addOrUpdateEntryEntityForHcf on the plain fields; the source entity of a
        // new row is the record's own personnelbusinessbill reference.
        Map<String, DynamicObject> entityobjectMap = getEntityobjectMap(fileMapManagerList);

        DynamicObjectCollection entryCol = dy.getDynamicObjectCollection("entryentity");
        // Key format matches the one built from each VO below, for example sourceentry "A" and
        // target "T" give "A;T;".
        Map<String, DynamicObject> entryNumberMap = entryCol.stream().collect(Collectors.toMap(entry -> append(entry.getString("sourceentry"), entry.getString("targetentity.id")),
                entry -> entry, (entry1, entry2) -> entry2));
        int seq = initSeq(entryCol);

        for (FileMapManagerVO fileMapManagerVO : fileMapManagerList) {
            String sourceEntryNumber = fileMapManagerVO.getSourceEntryNumber();
            String key;
            if (HRStringUtils.isEmpty(sourceEntryNumber)) {
                key = append("n_extinfo_fields", fileMapManagerVO.getTargetEntity());
            } else {
                key = append(fileMapManagerVO.getSourceEntryNumber(), fileMapManagerVO.getTargetEntity());
            }
            DynamicObject entryDy = entryNumberMap.get(key);
            if (entryDy == null) {
                entryDy = entryCol.addNew();
                entryDy.set("targetentity", entityobjectMap.get(fileMapManagerVO.getTargetEntity()));
                entryDy.set(SEQ, seq++);
                entryDy.set("srcentryissyspreset", "0");

                if (HRStringUtils.isEmpty(sourceEntryNumber)) {
                    entryDy.set("sourceentry", "n_extinfo_fields");
                    entryDy.set("billinfogroup",
                        ResManager.loadKDString("自定义字段分组", "FileMapManagerService_0", "hr-hpfs-business"));
                } else {
                    entryDy.set("sourceentry", fileMapManagerVO.getSourceEntryNumber());
                }
                entryDy.set("sourceentity", dy.getDynamicObject("personnelbusinessbill"));
            }
            // Refresh comes first here too, so the sub-entry lookup below sees the target's
            // current person fields.
            insertOrUpdatePersonfields(entryDy);
            addOrUpdateSubEntryEntity(entryDy, fileMapManagerVO.getFileMapVOList());
        }
    }

    /**
     * 异动2.0-添加或修改子entryentity
     */
    private void addOrUpdateSubEntryEntityForHcf(DynamicObject entryDy, List<FileMapVO> fileMapVOList) {

        // Reads the target id from the reference, falling back to the raw value; with neither
        // present no sub-entries are added.
        String targetEntity = entryDy.getString("targetentity_c.id");
        if (StringUtils.isEmpty(targetEntity)) {
            targetEntity = entryDy.getString("targetentity_c");
        }

        if (targetEntity == null) {
            LOGGER.error("FileMapManagerService.addOrUpdateSubEntryEntityForHcf targetentity is empty");
            return;
        }

        // The source entity number is needed to read source field captions; if it cannot be found,
        // no sub-entries are added.
        String sourceNumber = entryDy.getString("sourceentity_c.number");
        if (StringUtils.isEmpty(sourceNumber)) {
            sourceNumber = entryDy.getString("sourceentity_c");
        }
        if (sourceNumber == null) {
            LOGGER.error("FileMapManagerService.addOrUpdateSubEntryEntityForHcf sourceNumber is empty");
            return;
        }

        QFilter filter = new QFilter("targetentity", "=", targetEntity);
        // Only id and number are loaded, since the records are only linked, not changed; a
        // repeated number keeps the last record.
        DynamicObject[] personfields = RepositoryUtils.queryDynamicObjects("hpfs_personfield", "id, number", filter.toArray());
        Map<String, DynamicObject> personfieldMap = Arrays.stream(personfields).collect(
            Collectors.toMap(field -> field.getString("number"), Function.identity(), (oldV, newV) -> newV));

        DynamicObjectCollection subEntryCol = entryDy.getDynamicObjectCollection("subentryentity_c");
        // Existing pairs are keyed "sourceTag;targetNumber"; toMap has no merge function here, so
        // two existing rows with the same pair throw IllegalStateException.
        Map<String, DynamicObject> subEntryColMap = subEntryCol.stream().collect(
            Collectors.toMap(subEntry -> subEntry.getString("sourcefieldtag_c") + ";"
                + subEntry.getString("targetfieldnew_c.number"), Function.identity()));
        // New sub-entry rows are numbered after the last existing sub-entry's seq.
        int seq = initSeq(subEntryCol);

        MainEntityType sourceDataEntityType = MetadataServiceHelper.getDataEntityType(sourceNumber);
        Map<String, IDataEntityProperty> sourceEntityAllFields = sourceDataEntityType.getAllFields();
        IDataEntityProperty property;
        // Only adds rows: a pair that already exists is skipped, so changed load/write flags in
        // the VO are not applied to it.
        for (FileMapVO fileMap : fileMapVOList) {
            // For example source field "a" and target field "b" give "a;b", which matches an
            // existing row with tag "a" and target number "b".
            String fileKey = fileMap.getSourceField() + ";" + fileMap.getTargetField();
            if (subEntryColMap.containsKey(fileKey)) {
                continue;
            }
            DynamicObject fieldDy = personfieldMap.get(fileMap.getTargetField());
            // A target field with no person-field record is logged and skipped, so the row is
            // never created without a target.
            if (fieldDy == null) {
                // 存在数据不一致，不能终断代码
                LOGGER.error("data ex:{}", fileMap);
                continue;
            }
            DynamicObject subEntryDy = subEntryCol.addNew();
            subEntryDy.set("sourcefieldtag_c", fileMap.getSourceField());
            // The source field's caption is filled in only when the source metadata has the field
            // and a display name; otherwise sourcefield_c stays empty.
            if (sourceEntityAllFields != null && (property = sourceEntityAllFields.get(fileMap.getSourceField())) != null) {
                if (property.getDisplayName() != null)
                    subEntryDy.set("sourcefield_c", property.getDisplayName().getLocaleValue());
            }
            subEntryDy.set("targetfieldnew_c", fieldDy);
            // The reference and its id property are both set, so the id is present on the row as
            // well as the referenced object.
            subEntryDy.set("targetfieldnew_c_id", fieldDy.get("id"));
            subEntryDy.set("loadpersoninfo_c", fileMap.isLoadpersoninfo());
            subEntryDy.set("writepersoninfo_c", fileMap.isWritepersoninfo());
            // New rows are marked as not a primary-key mapping ("0") and as editable.
            subEntryDy.set("ispkid_c", "0");
            subEntryDy.set("isedit_c", true);
            subEntryDy.set(SEQ, seq++);
        }
    }

    /**
     * 添加或修改子entryentity
     */
    private void addOrUpdateSubEntryEntity(DynamicObject entryDy, List<FileMapVO> fileMapVOList) {
        // Same flow as the "_c" variant but with no source-entity lookup, so no source caption is
        // written.
        String targetEntity = entryDy.getString("targetentity.id");
        if (StringUtils.isEmpty(targetEntity)) {
            targetEntity = entryDy.getString("targetentity");
        }

        if (targetEntity == null) {
            LOGGER.error("FileMapManagerService.addOrUpdateSubEntryEntity targetentity is empty");
            return;
        }

        QFilter filter = new QFilter("targetentity", "=", targetEntity);
        // Person fields of this target, indexed by number; a repeated number keeps the last
        // record.
        DynamicObject[] personfields = RepositoryUtils.queryDynamicObjects("hpfs_personfield", "id, number", filter.toArray());
        Map<String, DynamicObject> personfieldMap = Arrays.stream(personfields).collect(
            Collectors.toMap(field -> field.getString("number"), Function.identity(), (oldV, newV) -> newV));

        DynamicObjectCollection subEntryCol = entryDy.getDynamicObjectCollection("subentryentity");
        // toMap has no merge function, so two existing rows with the same "tag;number" pair throw
        // IllegalStateException.
        Map<String, DynamicObject> subEntryColMap = subEntryCol.stream().collect(
            Collectors.toMap(subEntry -> subEntry.getString("sourcefieldtag") + ";"
                + subEntry.getString("targetfieldnew.number"), Function.identity()));
        int seq = initSeq(subEntryCol);

        for (FileMapVO fileMap : fileMapVOList) {
            String fileKey = fileMap.getSourceField() + ";" + fileMap.getTargetField();
            if (subEntryColMap.containsKey(fileKey)) {
                continue;
            }
            // Unlike the "_c" path, the row is added even when the target field has no
            // person-field record; its target then stays null.
            DynamicObject subEntryDy = subEntryCol.addNew();
            subEntryDy.set("sourcefieldtag", fileMap.getSourceField());
            subEntryDy.set("targetfieldnew", personfieldMap.get(fileMap.getTargetField()));
            // The id is copied only when the target field was found, so a row with no target gets
            // no id.
            if (personfieldMap.containsKey(fileMap.getTargetField())) {
                subEntryDy.set("targetfieldnew_id", personfieldMap.get(fileMap.getTargetField()).get("id"));
            }
            subEntryDy.set("loadpersoninfo", fileMap.isLoadpersoninfo());
            subEntryDy.set("writepersoninfo", fileMap.isWritepersoninfo());
            subEntryDy.set("ispkid", "0");
            subEntryDy.set("isedit", true);
            subEntryDy.set(SEQ, seq++);
        }
    }

    /**
     * 初始化排序
     */
    private int initSeq(DynamicObjectCollection col) {
        // Continues from the last row's seq rather than the largest one: rows with seq 1, 2, 5
        // give 6, and an empty collection gives 1.
        int seq = 1;
        if (col.size() > 0) {
            Object seqObj = col.get(col.size() - 1).get(SEQ);
            // A seq that is not an Integer, for example null, restarts numbering at 1.
            if (seqObj instanceof Integer) {
                seq = ((Integer) seqObj) + 1;
            }
        }
        return seq;
    }

    /**
     * 查询档案流转映射表
     */
    private DynamicObject[] getFileMapDys(List<String> sourceEntitys) {

        // Mapping records are matched on the personnelbusinessbill field against the given
        // business entity numbers.
        return ChgMappingRepository.getInstance().loadDynamicObjectArray(
            new QFilter("personnelbusinessbill", "in", sourceEntitys).toArray());
    }

    /**
     * 查询所有人事信息项
     */
    private DynamicObject[] getPersonFields(String targetEntity) {
        // 查询现有的人事信息项
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_personfield");
        // Loads full records, unlike the id-and-number query in the sub-entry methods, because
        // each record is rewritten and saved again.
        QFilter qFilter = new QFilter("targetentity", "=", targetEntity);
        return helper.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

    /**
     * Each argument is followed by ";", and null or empty arguments become empty text, so
     * append("A", null) gives "A;;" and keys keep their separators.
     */
    private String append(String... args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            sb.append(HRStringUtils.isEmpty(arg) ? "" : arg).append(";");
        }
        return sb.toString();
    }

}
