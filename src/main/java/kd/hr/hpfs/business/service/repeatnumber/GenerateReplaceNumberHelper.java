/*
 * Detects when a new hire's employee number is already held by a departed employee, and prepares a
 * renamed "-R<n>" number for that departed employee. It can then push the rename through the
 * employee-related entities. The public entry points read the number from the added
 * employee-relation record in the parser results or from the source bill, query departed holders
 * of that number, and hand off to generateOldEmployeeInfo, which scans existing numbers for the
 * highest numeric "-R" suffix and builds a PreEmployeeModel. replaceOldNumber then uses that model
 * to rewrite number fields, either on loaded database rows or on matching context records, and
 * appends copies of rows as new ParserResult entries. The caller's parserResults list is shared
 * and changed by these calls, so the model has to be computed before any replacement runs.
 */
package kd.hr.hpfs.business.service.repeatnumber;

import com.alibaba.druid.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.common.constants.ChgStrategyConstants;
import kd.hr.hpfs.common.model.PreEmployeeModel;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

/**
 * Used as a singleton through getInstance. It has no instance fields, so all per-call data moves
 * through parameters.
 */
public class GenerateReplaceNumberHelper {
    private static final Log LOGGER = LogFactory.getLog(GenerateReplaceNumberHelper.class);
    private static final GenerateReplaceNumberHelper GENERATE_REPLACE_NUMBER = new GenerateReplaceNumberHelper();
    /**
     * Query helper for hrpi_employee, used by queryEmployeeByNumber both for the departed-holder
     * lookup and for the prefix scan of existing numbers.
     */
    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    public static GenerateReplaceNumberHelper getInstance() {
        return GENERATE_REPLACE_NUMBER;
    }

    /**
     *  获取全局人员信息时的预置信息
     */
    public PreEmployeeModel getPreEmployeeMsg(List<ParserResult> parserResults, PerChgBizInfo bizInfo) {
        // Only an added relation record (boid 0) supplies the number. If the context has none, no
        // rename is prepared and null is returned.
        DynamicObject entityInfo = getEntityInfo(parserResults, "hrpi_empentrel");
        if (entityInfo == null) {
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#findEmptyNumber");
            return null;
        } else {
            // These ids are passed on as given. If the employee id is null or 0,
            // generateOldEmployeeInfo resolves both ids from the employee row whose number equals
            // the new hire's number exactly.
            Long oldEmployeeId = bizInfo.getOldEmployeeId();
            Long oldPersonId = bizInfo.getOldPersonId();
            return this.getPreEmployeeModel(entityInfo.getString("empnumber"), oldEmployeeId, oldPersonId);
        }
    }

    /**
     * Same lookup as the two-argument overload. The difference is that when no departed employee
     * holds the number, getPreEmployeeByDbOrContext may fall back to the context and rewrite
     * numbers there.
     */
    public PreEmployeeModel getPreEmployeeMsg(List<ParserResult> parserResults,
                                              Map<String, List<DynamicObject>> sourceData,
                                              PerChgBizInfo bizInfo,
                                              DynamicObject chgActionInfo, DynamicObject chgRuleInfo, Map<String, String> paramMap) {
        DynamicObject entityInfo = getEntityInfo(parserResults, "hrpi_empentrel");
        if (entityInfo == null) {
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#findEmptyNumber");
            return null;
        } else {
            Long oldEmployeeId = bizInfo.getOldEmployeeId();
            Long oldPersonId = bizInfo.getOldPersonId();
            return this.getPreEmployeeByDbOrContext(entityInfo.getString("empnumber"), oldEmployeeId, oldPersonId, parserResults, sourceData, bizInfo, chgActionInfo, chgRuleInfo, paramMap);
        }
    }

    private PreEmployeeModel getPreEmployeeByDbOrContext(String onBrdNumber,
                                                         Long oldEmployeeId, Long oldPersonId,
                                                         List<ParserResult> parserResults,
                                                         Map<String, List<DynamicObject>> sourceData,
                                                         PerChgBizInfo bizInfo,
                                                         DynamicObject chgActionInfo,
                                                         DynamicObject chgRuleInfo, Map<String, String> paramMap) {
        // An empty number on the added relation record ends the lookup with null.
        if (HRStringUtils.isEmpty(onBrdNumber)) {
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#emptyNumber");
            return null;
        } else {
            // Finds current-version departed employees, meaning those whose labor status period
            // equals the configured constant, that have exactly this number.
            DynamicObject[] quitEmployeeArr = queryEmployeeByNumber(onBrdNumber, "=", "quit");
            if (HRArrayUtils.isEmpty(quitEmployeeArr)) {
                // If no quit employee holds this number but the context both updates an existing
                // relation record (non-zero boid) and adds a new one (zero boid), the number is
                // replaced from the added record's number instead; otherwise nothing is replaced.
                DynamicObject updateDy = getEntityInfoSingle(parserResults, "hrpi_empentrel", false);
                if (updateDy != null) {
                    DynamicObject addDy = getEntityInfoSingle(parserResults, "hrpi_empentrel", true);
                    if (addDy == null) {
                        LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#findContextAddEmptyNumber");
                        return null;
                    }
                    return toReplaceNumber(parserResults, sourceData, bizInfo, chgActionInfo, chgRuleInfo, paramMap, addDy);
                }
                return null;
            } else if (quitEmployeeArr.length > 2) {
                // More than two departed holders gives null. One or two holders go on to the
                // rename.
                LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#number not only one");
                return null;
            }
            // The rename is computed from the database, with the ids taken from bizInfo.
            return this.generateOldEmployeeInfo(onBrdNumber, oldEmployeeId, oldPersonId);
        }
    }

    /**
     * Reached only when the context holds both an updated and an added relation record. It
     * resolves a model for the added record's number, then rewrites numbers in the employee
     * entity, the relation entity and the four entities from numberEntity. Every call uses
     * replaceFromDb "0", so matching context records are changed and unmatched rows are appended
     * as copies. It returns null on every path, so the caller gets no model even after the rewrite
     * has run.
     */
    private PreEmployeeModel toReplaceNumber(List<ParserResult> parserResults,
                                             Map<String, List<DynamicObject>> sourceData,
                                             PerChgBizInfo bizInfo, DynamicObject chgActionInfo,
                                             DynamicObject chgRuleInfo, Map<String, String> paramMap, DynamicObject addDy) {
        String addNumber = addDy.getString("empnumber");
        // The ids are passed as 0, so they are resolved from the employee row whose number equals
        // addNumber exactly. When no departed holder of addNumber exists, this call falls back to
        // the context records again.
        PreEmployeeModel preEmployeeModelByContext = this.getPreEmployeeModelByContextOrDb(parserResults, addNumber, 0L, 0L);
        if (preEmployeeModelByContext == null) {
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#findContextEmptyNumber");
            return null;
        }
        // Each call loads its own entity's rows. Copies appended by one call carry a different
        // entity name, so they never enter the context lookup of a later call. numberEntity is a
        // HashSet, so the order among its four entities is not fixed.
        replaceOldNumber("hrpi_employee", parserResults, preEmployeeModelByContext, addNumber, bizInfo
                , "0", chgActionInfo, chgRuleInfo, paramMap, sourceData);
        replaceOldNumber("hrpi_empentrel", parserResults, preEmployeeModelByContext, addNumber, bizInfo
                , "0", chgActionInfo, chgRuleInfo, paramMap, sourceData);
        Set<String> entityNameSet = numberEntity();
        for (String entityName : entityNameSet) {
            replaceOldNumber(entityName, parserResults, preEmployeeModelByContext, addNumber, bizInfo
                    , "0", chgActionInfo, chgRuleInfo, paramMap, sourceData);
        }
        // This log line is written after the rewrite has finished, not only when the
        // departed-employee query came back empty.
        LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#queryQuitPersonEmpty");
        return null;
    }

    /**
     * Returns six entity names: the four from numberEntity plus employee and relation.
     * numberEntity builds a new set on each call, so adding to it here does not change what
     * numberEntity returns later.
     */
    public Set<String> allNumberEntity() {
        Set<String> entityNameSet = numberEntity();
        entityNameSet.add("hrpi_employee");
        entityNameSet.add("hrpi_empentrel");
        return entityNameSet;
    }

    /**
     * For these four entities, replaceNumber rewrites the field named "number".
     */
    public Set<String> numberEntity() {
        Set<String> entityNameSet = new HashSet<>(4);
        entityNameSet.add("hrpi_person");
        entityNameSet.add("hrpi_depemp");
        entityNameSet.add("hrpi_empposorgrel");
        entityNameSet.add("hspm_ermanfile");
        return entityNameSet;
    }

    /**
     * Returns the first hisDy whose boid is 0 and whose entityName matches. A result whose
     * entityName param is missing or not a String is not filtered by name, so its record can be
     * returned for any requested entity. An empty list gives null.
     */
    public DynamicObject getEntityInfo(List<ParserResult> parserResults, String queryEntityName) {
        for (ParserResult parserResult : parserResults) {
            Map<String, Object> parserParam = parserResult.getParserParam();
            Object entObj = parserParam.get("entityName");
            if (entObj instanceof String) {
                String entityName = (String) entObj;
                if (!queryEntityName.equals(entityName)) {
                    continue;
                }
            }

            // Results without a DynamicObject under "hisDy" carry no record and are skipped.
            Object hisObj = parserParam.get("hisDy");
            if (!(hisObj instanceof DynamicObject)) {
                continue;
            }
            DynamicObject entrDy = (DynamicObject) hisObj;
            // A non-zero boid marks an update to an existing business object. Only added records,
            // with boid 0, are returned here.
            if (entrDy.getLong("boid") != 0L) {
                continue;
            }
            return entrDy;
        }
        return null;
    }

    /**
     * Returns the first record of the chosen kind (added or updated) that has a non-empty
     * empnumber, or null when there is none.
     */
    private DynamicObject getEntityInfoSingle(List<ParserResult> parserResults, String queryEntityName, boolean findAdd) {
        List<DynamicObject> entityInfo = this.getEntityInfo(parserResults, queryEntityName, findAdd);
        for (DynamicObject entity : entityInfo) {
            if (HRStringUtils.isNotEmpty(entity.getString("empnumber"))) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Update records keyed by boid. When two records share a boid, the first in list order is
     * kept, which is why replaceOldNumberByBrdNumber later syncs the others.
     */
    private Map<Long, DynamicObject> getEntityInfoMap(List<ParserResult> parserResults, String queryEntityName, boolean findAdd) {
        List<DynamicObject> entityInfo = this.getEntityInfo(parserResults, queryEntityName, findAdd);
        return entityInfo.stream()
                .collect(Collectors.toMap((dy) -> dy.getLong("boid"), (dy) -> dy, (k1, k2) -> k1));
    }

    /**
     * Uses the same name and hisDy filter as the public getEntityInfo but collects every match.
     * findAdd true keeps boid 0 records, and false keeps non-zero ones. It never returns null; an
     * empty list means nothing matched.
     */
    private List<DynamicObject> getEntityInfo(List<ParserResult> parserResults, String queryEntityName, boolean findAdd) {
        List<DynamicObject> addEntityList = new ArrayList<>(10);
        List<DynamicObject> updateEntityList = new ArrayList<>(10);
        for (ParserResult parserResult : parserResults) {
            Map<String, Object> parserParam = parserResult.getParserParam();
            Object entObj = parserParam.get("entityName");
            if (entObj instanceof String) {
                String entityName = (String) entObj;
                if (!queryEntityName.equals(entityName)) {
                    continue;
                }
            }

            Object hisObj = parserParam.get("hisDy");
            if (!(hisObj instanceof DynamicObject)) {
                continue;
            }
            DynamicObject entrDy = (DynamicObject) hisObj;
            if (findAdd) {
                if (entrDy.getLong("boid") == 0L) {
                    addEntityList.add(entrDy);
                }
            } else {
                if (entrDy.getLong("boid") != 0L) {
                    updateEntityList.add(entrDy);
                }
            }
        }
        if (findAdd) {
            return addEntityList;
        }
        return updateEntityList;
    }

    /**
     * 获取单次入职人员信息时的预置信息
     */
    public PreEmployeeModel getPreEmployeeInfo(List<ParserResult> parserResults, PerChgBizInfo bizInfo,
                                               Map<String, List<DynamicObject>> sourceData, DynamicObject chgActionInfo,
                                               DynamicObject chgRuleInfo, Map<String, String> paramMap) {
        // The name of the bill property that holds the view type comes from paramMap under
        // "viewtype". If it is absent or empty, the property named "viewtype" is used.
        String viewTypeProp = paramMap.get("viewtype");
        if (HRStringUtils.isEmpty(viewTypeProp)) {
            viewTypeProp = "viewtype";
        }

        // The bill list is keyed by bizInfo's bill source, and only the first bill is read. A
        // missing or empty list fails here.
        List<DynamicObject> onBrdBillDys = sourceData.get(bizInfo.getBillSource());
        DynamicObject onBrdBillDy = onBrdBillDys.get(0);
        String viewType = onBrdBillDy.getString(viewTypeProp);

        DynamicObject entityInfo = getEntityInfo(parserResults, "hrpi_empentrel");
        if (entityInfo == null) {
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#isEmptyNumber");
            return null;
        }
        String onBrdNumber = entityInfo.getString("empnumber");

        // Outside view type "2" the ids stay 0 and are resolved from the exact-number employee
        // row. For example, in view "2" with a null old employee id and person id 7, the employee
        // id stays 0, so both ids are later taken from that row and 7 is dropped.
        Long oldEmployeeId = 0L;
        Long oldPersonId = 0L;
        if ("2".equals(viewType)) {//关联视图
            oldEmployeeId = bizInfo.getOldEmployeeId() == null ? oldEmployeeId : bizInfo.getOldEmployeeId();
            oldPersonId = bizInfo.getOldPersonId();
        }
        return getPreEmployeeModelByContextOrDb(parserResults, onBrdNumber, oldEmployeeId, oldPersonId);
    }

    /**
     * 获取单次离职人员信息时的预置信息
     */
    public PreEmployeeModel getPreEmployeeInfo(Map<String, List<DynamicObject>> sourceData, PerChgBizInfo bizInfo) {
        // Departed-employee variant. The number comes from the bill's "employeeno" field and the
        // view type from the fixed "viewtype" property. It uses the database only, with no context
        // fallback.
        List<DynamicObject> onBrdBillDys = sourceData.get(bizInfo.getBillSource());
        DynamicObject onBrdBillDy = onBrdBillDys.get(0);
        String onBrdNumber = onBrdBillDy.getString("employeeno");
        String viewType = onBrdBillDy.getString("viewtype");

        Long oldEmployeeId = 0L;
        Long oldPersonId = 0L;
        if ("2".equals(viewType)) {//关联视图
            oldEmployeeId = bizInfo.getOldEmployeeId() == null ? oldEmployeeId : bizInfo.getOldEmployeeId();
            oldPersonId = bizInfo.getOldPersonId();
        }
        return getPreEmployeeModel(onBrdNumber, oldEmployeeId, oldPersonId);
    }

    /**
     * 根据新工号，获取重号前的旧工号信息
     */
    public Map<String, Object> getOldNumber(String newNumber) {
        // The value under "oldempnumber" is the generated "-R" number meant for the existing
        // holder, not that holder's current number. The map is empty when no model results.
        Map<String, Object> retMap = new HashMap<>(10);
        PreEmployeeModel preEmployeeModel = this.getPreEmployeeModel(newNumber, 0L, 0L);
        if (preEmployeeModel != null) {
            retMap.put("oldempnumber", preEmployeeModel.getOldNumber());
        }
        return retMap;
    }

    /**
     * Like getPreEmployeeByDbOrContext, but it never rewrites anything. When no departed holder
     * exists and the context has both updated and added relation records, the model is built for
     * the added record's number with zero ids, and the ids passed in are ignored.
     */
    private PreEmployeeModel getPreEmployeeModelByContextOrDb(List<ParserResult> parserResults, String onBrdNumber
            , Long oldEmployeeId, Long oldPersonId) {
        if (HRStringUtils.isEmpty(onBrdNumber)) {
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#emptyNumber");
            return null;
        }

        // Departed holders of the number are checked first. The context fallback applies only when
        // there are none.
        DynamicObject[] quitEmployeeArr = queryEmployeeByNumber(onBrdNumber, "=", "quit");
        if (HRArrayUtils.isEmpty(quitEmployeeArr)) {
            DynamicObject entityInfo = getEntityInfoSingle(parserResults, "hrpi_empentrel", false);
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#queryQuitPersonEmpty");
            if (entityInfo != null) {
                DynamicObject addDy = getEntityInfoSingle(parserResults, "hrpi_empentrel", true);
                if (addDy != null) {
                    LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#findcontextdata");
                    // This model is built even though no departed employee holds the added number.
                    // generateOldEmployeeInfo only needs some employee row, of any labor status,
                    // whose number matches exactly.
                    return this.generateOldEmployeeInfo(addDy.getString("empnumber"), 0L, 0L);
                }
            }
            return null;
        } else if (quitEmployeeArr.length > 2) {
            // More than two departed holders gives null, the same limit as in the other lookups.
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#number not only one");
            return null;
        }

        return this.generateOldEmployeeInfo(onBrdNumber, oldEmployeeId, oldPersonId);
    }

    /**
     * Database-only lookup. It returns null for an empty number, for no departed holder, or for
     * more than two holders, and otherwise computes the rename.
     */
    private PreEmployeeModel getPreEmployeeModel(String onBrdNumber, Long oldEmployeeId, Long oldPersonId) {
        if (HRStringUtils.isEmpty(onBrdNumber)) {
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#emptyNumber");
            return null;
        }
        DynamicObject[] quitEmployeeArr = queryEmployeeByNumber(onBrdNumber, "=", "quit");
        if (HRArrayUtils.isEmpty(quitEmployeeArr)) {
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#queryQuitPersonEmpty");
            return null;
        }
        if (quitEmployeeArr.length > 2) {
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#number not only one");
            return null;
        }

        return this.generateOldEmployeeInfo(onBrdNumber, oldEmployeeId, oldPersonId);
    }

    /**
     * Scans current employee rows whose number starts with onBrdNumber. Status "onboarding" adds
     * no labor-status filter. For example, "A100" with rows "A100", "A100-R1", "A100-R3" and
     * "A1001": "A1001" fails isSuffixR, the highest suffix is 3, and the new number is "A100-R4".
     * With only "A100" present, it is "A100-R1".
     */
    private PreEmployeeModel generateOldEmployeeInfo(String onBrdNumber, Long oldEmployeeId, Long oldPersonId) {
        int maxRSuffix = 0;
        DynamicObject[] vagueEmployeeArr = queryEmployeeByNumber(onBrdNumber + "%", "like"
                , "onboarding");
        // The number-id list is built only for the log lines.
        List<String> idAndNumberList = Arrays.stream(vagueEmployeeArr).map(dy -> dy.getString("empnumber")
                + "-" + dy.getLong("id")).collect(Collectors.toList());
        LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#oldNumberList->{}-->{}-->{}"
                , idAndNumberList, oldEmployeeId, oldPersonId);

        for (DynamicObject employeeDy : vagueEmployeeArr) {
            String number = employeeDy.getString("empnumber");
            boolean suffixR = isSuffixR(onBrdNumber, number);
            // Once the employee id is non-zero, later rows no longer overwrite it. So the first
            // exact-number row in query order supplies both ids, and ids from the caller are kept
            // when the employee id is already non-zero.
            if (oldEmployeeId == null || oldEmployeeId == 0L) {
                if (onBrdNumber.equals(number)) {
                    oldEmployeeId = employeeDy.getLong("id");
                    oldPersonId = employeeDy.getLong("person.id");
                }
            }

            if (suffixR) {
                // isSuffixR ensures the number ends in "-R" plus digits, so the text after the
                // last "-R" is that digit run.
                String tmpMaxRIndex = number.substring(number.lastIndexOf("-R") + 2);
                if (HRStringUtils.isNotEmpty(tmpMaxRIndex)) {
                    if (StringUtils.isNumber(tmpMaxRIndex)) {
                        maxRSuffix = Math.max(maxRSuffix, Integer.parseInt(tmpMaxRIndex));
                    }
                }
            }
        }

        // Without both ids, replaceOldNumber could not find the rows to rewrite, so null is
        // returned.
        if (oldEmployeeId == null || oldEmployeeId == 0L || oldPersonId == null || oldPersonId == 0L) {
            LOGGER.warn("NumberRepeatAfterDataFormatServiceImpl#employeeIdError->{}", idAndNumberList);
            return null;
        }
        // The new number is one past the highest suffix found, which keeps it distinct from every
        // existing "-R" number with this prefix.
        String newNumber = onBrdNumber + "-R" + (maxRSuffix + 1);
        LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#employeeId->{}->{}->{}"
                , oldEmployeeId, newNumber, oldPersonId);
        return new PreEmployeeModel(oldEmployeeId, oldPersonId, newNumber);
    }

    /**
     * Both lookups require the current version, initstatus 2 and datastatus 1. term is the
     * comparison operator: "=" for an exact match, or "like" with a trailing "%" for a prefix
     * match. Any status other than "quit" adds no labor-relation filter.
     */
    private DynamicObject[] queryEmployeeByNumber(String number, String term, String status) {
        QFilter[] qFilters = null;
        QFilter qFilter = new QFilter("empnumber", term, number);
        QFilter sFilter = getInitStatusFilter();
        QFilter cFilter = getCurrentVersionFilter();
        QFilter dFilter = getDataStatusFilter();
        if ("quit".equals(status)) {
            QFilter filter = new QFilter("laborrelstatus.labrelstatusprd", "="
                    , ChgStrategyConstants.LABREL_STATUSPRD_ID);
            qFilters = new QFilter[]{filter, qFilter, cFilter, sFilter, dFilter};
        } else {
            qFilters = new QFilter[]{qFilter, cFilter, sFilter, dFilter};
        }

        // Only person, id and empnumber are loaded. generateOldEmployeeInfo reads the person id
        // through "person.id".
        return EMPLOYEE_HELPER.query("person,id,empnumber", qFilters);
    }

    // 判断 oldNumber 是否为 matchNumber 加 "-R" 与数字后缀
    private static boolean isSuffixR(String matchNumber, String oldNumber) {
        // matches() needs the whole string to fit, so "A100-R2" matches while "A100-R2x" and
        // "A100-R" do not. matchNumber goes into the pattern as is, so regular-expression
        // characters in a number act as pattern syntax.
        String regex = "^" + matchNumber + "-R[0-9]{1,60}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(oldNumber);
        return matcher.matches();
    }


    /**
     * The status, version and init filters are shared by the employee lookup and queryEntityData.
     */
    public QFilter getDataStatusFilter() {
        return new QFilter("datastatus", "in", "1");
    }

    public QFilter getCurrentVersionFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    public QFilter getInitStatusFilter() {
        return new QFilter("initstatus", "=", "2");
    }

    /**
     * Rewrites the number fields of one entity for the old employee. The model's oldNumber is the
     * generated "-R" number, and onBrdNumber is the text it replaces. With "1", each loaded row is
     * changed and then appended as a copy with a new id. Otherwise, rows matched by boid to
     * context update records change only those records, and unmatched rows are appended as copies
     * without changes.
     */
    public void replaceOldNumber(String entityName, List<ParserResult> parserResults, PreEmployeeModel preEmployeeModel
            , String onBrdNumber, PerChgBizInfo bizInfo, String replaceFromDb, DynamicObject chgActionInfo
            , DynamicObject chgRuleInfo, Map<String, String> paramMap, Map<String, List<DynamicObject>> sourceData) {
        // The entity set decides which field replaceNumber rewrites.
        Set<String> entityNameSet = numberEntity();
        Long oldEmployeeId = preEmployeeModel.getOldEmployeeId();
        Long oldPersonId = preEmployeeModel.getOldPersonId();
        String oldNumber = preEmployeeModel.getOldNumber();

        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper(entityName);
        // Loads current rows by old employee id for hrpi_employee, by old person id for
        // hrpi_person, and by the person reference for any other entity.
        DynamicObject[] entityDys = queryEntityData(entityName, oldEmployeeId, oldPersonId, entityHelper);

        if (HRArrayUtils.isEmpty(entityDys)) {
            LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#getAndResetUpdateEntityEmpty");
            return;
        }
        // One new id is reserved for each loaded row up front, so newIds[idx] pairs with
        // entityDys[idx] in the loop below.
        long[] newIds = ORM.create().genLongIds(entityName, entityDys.length);
        List<String> numberList = new ArrayList<>(10);
        Map<String, Map<Long, DynamicObject>> entityDataMap = new HashMap<>(16);
        // With replaceFromDb "1" the database rows are changed in place. Any other value matches
        // rows to context records by boid and only changes those context records.
        if (!"1".equals(replaceFromDb)) {
            Map<Long, DynamicObject> entityInfoMap = getEntityInfoMap(parserResults, entityName, false);
            entityDataMap.put(entityName, entityInfoMap);
        }


        // The loop runs over the loaded rows, not parserResults, so appending in
        // addParserResultData does not disturb it.
        for (int idx = 0; idx < entityDys.length; idx++) {
            boolean needAdd = true;

            DynamicObject dbDy = entityDys[idx];
            if ("1".equals(replaceFromDb)) {
                replaceNumber(entityName, onBrdNumber, entityNameSet, oldNumber, numberList, dbDy, false
                        , parserResults);
            } else {
                // entityDataMap holds only this entity's update records.
                Map<Long, DynamicObject> entityData = entityDataMap.get(entityName);
                DynamicObject contextDy = entityData.get(dbDy.getLong("boid"));
                if (contextDy != null) {
                    needAdd = false;
                    replaceNumber(entityName, onBrdNumber, entityNameSet, oldNumber, numberList, contextDy, true
                            , parserResults);
                }
            }

            // In mode "1" this is always true, so every changed row also becomes a new record.
            if (needAdd) {
                addParserResultData(entityName, parserResults, bizInfo, entityHelper, newIds[idx], dbDy);
            }

        }
        LOGGER.info("NumberRepeatAfterDataFormatServiceImpl#setFinish-->{}-->{}", entityName, numberList);
    }

    private void replaceNumber(String entityName, String onBrdNumber, Set<String> entityNameSet, String oldNumber
            , List<String> numberList, DynamicObject dbDy, boolean updateContext, List<ParserResult> parserResults) {
        // Entity names outside these three branches are left unchanged. For the relation entity,
        // "number" is rewritten by replacement, while empnumber is set to the whole generated
        // number.
        if (entityNameSet.contains(entityName)) {
            replaceOldNumberByBrdNumber(entityName, oldNumber, dbDy, "number"
                    , numberList, onBrdNumber, updateContext, parserResults);
        } else if ("hrpi_employee".equals(entityName)) {
            replaceOldNumberByBrdNumber(entityName, oldNumber, dbDy, "empnumber"
                    , numberList, onBrdNumber, updateContext, parserResults);
        } else if ("hrpi_empentrel".equals(entityName)) {
            replaceOldNumberByBrdNumber(entityName, oldNumber, dbDy, "number"
                    , numberList, onBrdNumber, updateContext, parserResults);
            if (HRStringUtils.isNotEmpty(oldNumber)) {
                dbDy.set("empnumber", oldNumber);
            }
        }
    }

    /**
     * Builds a new record from a loaded row and appends it to the shared parser results.
     */
    private void addParserResultData(String entityName, List<ParserResult> parserResults, PerChgBizInfo bizInfo
            , HRBaseServiceHelper entityHelper, long newId, DynamicObject dbDy) {
        // The id is set after the copy so that the reserved id replaces the copied one.
        // setIdsRecord then reads both ids.
        DynamicObject newHis = entityHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(dbDy, newHis);
        newHis.set("modifier", RequestContext.get().getCurrUserId());
        newHis.set("modifytime", new Date());
        newHis.set("id", newId);//重新设置ID，插入数据库
        setIdsRecord(entityName, dbDy, newHis, bizInfo);

        ParserResult parserResult = new ParserResult();
        // The new ParserResult uses the same two keys that the getEntityInfo lookups read.
        Map<String, Object> parserParam = new ConcurrentHashMap<>(4);
        parserParam.put("entityName", entityName);
        parserParam.put("hisDy", newHis);
        parserResult.setParserParam(parserParam);
        parserResults.add(parserResult);
    }

    private DynamicObject[] queryEntityData(String entityName, Long oldEmployeeId, Long oldPersonId
            , HRBaseServiceHelper entityHelper) {
        QFilter eFilter = null;
        if ("hrpi_employee".equals(entityName)) {
            eFilter = new QFilter("id", "=", oldEmployeeId);
        } else if ("hrpi_person".equals(entityName)) {
            eFilter = new QFilter("id", "=", oldPersonId);
        } else {
            eFilter = new QFilter("person", "=", oldPersonId);
        }

        QFilter sFilter = getInitStatusFilter();
        QFilter cFilter = getCurrentVersionFilter();
        QFilter dFilter = getDataStatusFilter();
        return entityHelper.loadDynamicObjectArray(new QFilter[]{cFilter, sFilter, eFilter, dFilter});
    }

    /**
     * Records in bizInfo, under the entity name, how the loaded row pairs with its copy: the
     * before id, the before version id and the new id. The version id is the row's sourcevid when
     * its entity type declares that property, and otherwise the row's own id.
     */
    private void setIdsRecord(String entityNumber, DynamicObject source,
                              DynamicObject newHis, PerChgBizInfo bizInfo) {
        long idBefore = source.getLong("id");
        Long vidBefore = source.getDataEntityType().getProperties().get("sourcevid") != null
                ? source.getLong("sourcevid") : idBefore;

        Long idNew = newHis.getLong("id");
        bizInfo.setIdsRecord(entityNumber,
                ChgRecordEntryDto.formatRecord(idBefore, vidBefore, idBefore,
                        idNew, "1", "0"));
    }

    /**
     * replaceFirst reads onBrdNumber as a regular expression and oldNumber as a replacement
     * string. For example, "A100" becomes "A100-R4", and a value that does not contain onBrdNumber
     * stays as it is. An empty result is not written back.
     */
    private void replaceOldNumberByBrdNumber(String entityName, String oldNumber, DynamicObject dbDy, String field
            , List<String> numberList, String onBrdNumber, boolean updateContext, List<ParserResult> parserResults) {
        String currentNumber = dbDy.getString(field);
        String newNumber = currentNumber.replaceFirst(onBrdNumber, oldNumber);
        if (HRStringUtils.isNotEmpty(newNumber)) {
            dbDy.set(field, newNumber);
        }

        // Database mode logs an id_entity_field_number entry and stops. Context mode also syncs
        // every other update record of the same entity that has the same boid, because
        // getEntityInfoMap passed on only the first one.
        if (!updateContext) {
            numberList.add(dbDy.getLong("id") + "_" + dbDy.getDataEntityType().getName()
                    + "_" + field + "_" + newNumber);
            return;
        }

        for (ParserResult parserResult : parserResults) {
            Map<String, Object> parserParam = parserResult.getParserParam();
            Object entObj = parserParam.get("entityName");
            if (!(entObj instanceof String)) {
                continue;
            }
            String conEntityName = (String) entObj;
            if (!entityName.equals(conEntityName)) {
                continue;
            }

            Object hisObj = parserParam.get("hisDy");
            if (hisObj instanceof DynamicObject) {
                DynamicObject entrDy = (DynamicObject) hisObj;
                long contextBoId = entrDy.getLong("boid");
                // Added records (boid 0) are skipped, so the new hire's own records keep the
                // contested number.
                if (contextBoId == 0L) {
                    continue;
                }
                if (entrDy.getLong("boid") == dbDy.getLong("boid")) {
                    entrDy.set(field, newNumber);
                }
                // For the relation entity, empnumber is set to the generated number once per
                // same-entity update record in the loop. It is the same value replaceNumber sets
                // afterwards.
                if ("hrpi_empentrel".equals(entityName)) {
                    if (HRStringUtils.isNotEmpty(oldNumber)) {
                        dbDy.set("empnumber", oldNumber);
                    }
                }
            }
        }
        // The context-mode log entry is entity-field-number and carries no id.
        numberList.add(dbDy.getDataEntityType().getName() + "-" + field + "-" + newNumber);
    }
}
