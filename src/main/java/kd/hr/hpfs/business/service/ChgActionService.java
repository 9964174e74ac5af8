/*
 * Answers queries about change actions (hpfs_chgaction) tied to business forms. For a form number,
 * getFormIds resolves that form plus the forms on its inheritance path. getActionIdByBill and
 * getActionResByBillNew then read the enabled change guides (hpfs_chgguidebase) whose billsource
 * is among those forms, and keep the actions of the first listed form that has any guide. Other
 * entry points look actions up by name, number or id, check for a change record with CHANGED
 * status, and read multi-select rule fields. Results are wrapped by
 * ChgApiDataReturnUtils.formatDataReturned as a success flag, message and data, and most entry
 * points log exceptions and turn them into failure results.
 */
package kd.hr.hpfs.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.repository.perchg.ChgActionRepository;
import kd.hr.hpfs.business.perchg.executor.enums.ChgRecordStatusEnum;
import kd.hr.hpfs.business.utils.ChgApiDataReturnUtils;
import kd.hr.hpfs.business.utils.PersonGenericUtil;

/**
 * @desc: 变动业务操作信息获取服务根据业务单据获取对应的业务操作
 */
public class ChgActionService {

    /**
     * The one shared instance returned by getInstance; the class keeps no per-call state in
     * fields, so callers can share it.
     */
    private static final ChgActionService CHG_ACTION_SERVICE = new ChgActionService();

    public static ChgActionService getInstance() {
        return CHG_ACTION_SERVICE;
    }

    private static final Log LOGGER = LogFactory.getLog(ChgActionService.class);

    private static String PARAM_KEY_SIGN = "sign";
    private static String PARAM_KEY_VALUES = "values";
    private static String PARAM_KEY_ISNEWCHGACTION = "isNewChgAction";

    /**
     * The order of this list decides which missing parameter validateRequestMap reports first.
     */
    private static List<String> PARAM_KEY_LIST = Arrays.asList(PARAM_KEY_SIGN, PARAM_KEY_VALUES, PARAM_KEY_ISNEWCHGACTION);


    /**
     * Reports success with an empty id list when no action is bound to the form; only an exception
     * produces a failure carrying the formatted message.
     */
    public Map<String, Object> getActionResByBill(String entityName) {
        try {
            List<Long> actionIds = getActionIdByBill(entityName);
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, null, actionIds);
        } catch (Exception e) {
            String errorInfo = String.format("ChgActionService getActionResByBill entityName : %s, error : %s",
                    entityName,
                    e.getMessage());
            LOGGER.error(errorInfo, e);
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE, errorInfo, Collections.emptyList());
        }
    }

    public Map<String, Object> getActionResByBillNew(String entityName) {
        try {
            // One message serves both "nothing found" exits below, which report failure, unlike
            // getActionResByBill, which returns an empty success.
            String errorInfo = String.format("ChgActionService getActionResByBillNew is empty entityName : %s",
                    entityName);
            List<String> formIds = getFormIds(entityName);
            if (CollectionUtils.isEmpty(formIds)) {
                return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE, errorInfo, Collections.emptyList());
            }
            // 查询引用了这些表单且已启用的变动指引
            DynamicObject[] dyns = new HRBaseServiceHelper("hpfs_chgguidebase").query("id, chgaction, billsource", new QFilter[]{
                    new QFilter("billsource", "in", formIds),
                    new QFilter("enable", "=", "1")
            });
            if (dyns == null || dyns.length ==0) {
                return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE, errorInfo, Collections.emptyList());
            }
            // formatAction can still return an empty list when no guide's billsource matches a
            // resolved form, and that case is reported as success.
            List<Map<String, Object>> chgList = formatAction(dyns, formIds);
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, null, chgList);
        } catch (Exception e) {
            String errorInfo = String.format("ChgActionService getActionResByBillNew entityName : %s, error : %s",
                    entityName,
                    e.getMessage());
            LOGGER.error(errorInfo, e);
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE, errorInfo, Collections.emptyList());
        }
    }

    /**
     * Walks formIds in priority order, and the first form with any guide wins: all of its guides'
     * actions come back as id/number/name maps, and later forms are ignored. Example: formIds
     * [child, parent] with guides only on parent yields parent's actions; if both had guides, only
     * child's would be returned.
     */
    private List<Map<String, Object>> formatAction(DynamicObject[] dyns, List<String> formIds) {
        // The query in getActionResByBillNew loads billsource as an object, hence the
        // "billsource.id" path, whereas formatActionId reads the raw column.
        Map<String, List<DynamicObject>> map = Arrays.stream(dyns).collect(
                Collectors.groupingBy(row -> row.getString("billsource.id")));
        // 找到第一个有业务操作规则的表单
        List<Map<String, Object>> chgList = new ArrayList<>(dyns.length);
        for (String formId : formIds) {
            if (map.get(formId) != null) {
                List<DynamicObject> chgguideBases = map.get(formId);
                for (DynamicObject dy : chgguideBases) {
                    DynamicObject chgDy = dy.getDynamicObject("chgaction");
                    Map<String, Object> chgMap = new HashMap<>(4);
                    chgMap.put("id", chgDy.getLong("id"));
                    chgMap.put("number", chgDy.getString("number"));
                    chgMap.put("name", chgDy.getLocaleString("name"));
                    chgList.add(chgMap);
                }
                // Returning inside the loop is what limits the result to a single form.
                return chgList;
            }
        }
        return Collections.emptyList();
    }

    public Map<String, Object> getActionResByBillSourceExt(String entityName) {
        // PersonGenericUtil.getAllProps builds the select list for hpfs_chgaction, so each
        // returned map carries that full list rather than only id, name and number.
        String fields = PersonGenericUtil.getAllProps("hpfs_chgaction", new HashSet<>());
        return getActionResByBillSourceInfo(entityName, fields);
    }

    public Map<String, Object> getActionResByBillSource(String entityName) {
        return getActionResByBillSourceInfo(entityName, "id,name,number");
    }

    /**
     * Both getActionResByBillSource variants end up here; fields is passed straight through as the
     * select list of ChgActionRepository.queryActionByBill.
     */
    public Map<String, Object> getActionResByBillSourceInfo(String entityName,String fields) {
        try {
            // 空值返回空列表
            if (HRStringUtils.isEmpty(entityName)) {
                // A blank form number is treated as "no actions" and reported as success, not
                // failure.
                return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, null, Collections.emptyList());
            }

            DynamicObject[] dynamicObjects = ChgActionRepository.getInstance().queryActionByBill(fields, entityName);
            List<Map<String, Object>> retList = new ArrayList<>(10);
            for (DynamicObject dy : dynamicObjects) {
                // Each action object is converted into a map, so the response data is a list of
                // maps.
                retList.add(HRDynamicObjectUtils.convertDynamicObjectToMap(dy));
            }
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, null, retList);
        } catch (Exception e) {
            String errorInfo = String.format("ChgActionService getActionResByBillSourceInfo entityName : %s, error : %s",
                    entityName,
                    e.getMessage());
            LOGGER.error(errorInfo, e);
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE, errorInfo, Collections.emptyList());
        }
    }


    /**
     * 根据名称获取变动业务操作响应
     * @param entityName
     * @param name
     * @return
     */
    public Map<String, Object> getActionByName(String entityName, String name) {
        // The name lookup is limited to the actions getActionIdByBill resolves for the form, so a
        // same-named action bound only to another form does not match; disabled actions are
        // excluded as well.
        try {
            List<Long> actionIds = getActionIdByBill(entityName);
            DynamicObject dy = new HRBaseServiceHelper("hpfs_chgaction").queryOriginalOne("id", new QFilter[]{
                    new QFilter("id", "in", actionIds),
                    new QFilter("name", QCP.equals, name),
                    new QFilter("enable", QCP.equals, "1")
            });
            // Data is the matching action's id, or null when nothing matches; queryOriginalOne
            // yields a single row at most.
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, null, dy == null ? null :dy.get("id"));
        } catch (Exception e) {
            String errorInfo = String.format("ChgActionService getActionByName entityName : %s,name : %s, error : %s",
                    entityName,
                    name,
                    e.getMessage());
            LOGGER.error(errorInfo, e);
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE, errorInfo, Collections.emptyList());
        }
    }

    /**
     * 一个业务表单根据变动业务的启用规则，可能启用多个，不过目前只取第一个，源表单本身优先级最高
     * @param entityName
     * @return
     */
    public List<Long> getActionIdByBill(String entityName) {
        // This method has no catch, so query errors reach its callers; getActionResByBill and
        // getActionByName turn them into failure results.
        List<String> formIds = getFormIds(entityName);
        // 查询引用了这些表单且已启用的变动指引
        DynamicObject[] dyns = new HRBaseServiceHelper("hpfs_chgguidebase").queryOriginalArray("id, chgaction, billsource", new QFilter[]{
                new QFilter("billsource", QCP.in, formIds),
                new QFilter("enable",QCP.equals,"1")
        });
        List<Long> actionIds = new ArrayList<>(dyns == null ? 0 : dyns.length);
        // A null query result leaves the pre-sized empty list; otherwise formatActionId applies
        // the first-form-wins rule.
        if (dyns != null) {
             actionIds = formatActionId(dyns, formIds);
        }
        return actionIds;
    }

    // 返回当前表单及其继承路径上的表单编码，当前表单排在最前
    private List<String> getFormIds(String entityName) {
        // inheritpath holds a comma-separated list of bos_formmeta ids; an empty path means only
        // the form itself is searched.
        DynamicObject dyn = new HRBaseServiceHelper("bos_formmeta").queryOne("inheritpath", new QFilter[]{
                new QFilter("number", "=", entityName)
        });
        String inheritPath = dyn.getString("inheritpath");
        if (HRStringUtils.isEmpty(inheritPath)) {
            return Collections.singletonList(entityName);
        }
        String[] inheritPathArr = inheritPath.split(",");
        // Resolves all the path ids to form numbers in one query, so the returned list holds
        // numbers like entityName.
        DynamicObject[] dyns = new HRBaseServiceHelper("bos_formmeta").query("number,id", new QFilter[]{
                new QFilter("id", "in", Arrays.asList(inheritPathArr)),
        });
        Map<String, String> map = Arrays.stream(dyns).collect(Collectors.toMap(row -> row.getString("id"), row -> row.getString("number")));
        // The collector's supplier seeds the list with entityName and the resolved numbers are
        // appended after it. Example: inheritpath "id1,id2" resolving to numbers n1 and n2 yields
        // entityName followed by n1 and n2.
        return Arrays.stream(inheritPathArr).map(map::get)
                .sorted((pre,next) -> HRStringUtils.equals(pre,next) ? 0 : -1)
                .collect(Collectors.toCollection(() -> Stream.of(entityName).collect(Collectors.toList())));
    }

    /**
     * Data is true only when a change record exists for the given bill and action with datastatus
     * CHANGED; any exception, including one raised while reading the params, yields failure with
     * "query fail" and null data.
     */
    public Map<String, Object> isSuccessBill(Map<String, Object> params) {
        try {
            LOGGER.info("ChgActionService#isSuccessBill,{}", params);
            // billId and actionId are read from loosely typed request values through
            // HRJSONUtils.getLongValOfCustomParam.
            Long billId = HRJSONUtils.getLongValOfCustomParam(params.get("billId"));
            Long actionId = HRJSONUtils.getLongValOfCustomParam(params.get("actionId"));
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgrecord");

            QFilter billIdFilter = new QFilter("bill", QCP.equals, billId);
            QFilter actionFilter = new QFilter("chgaction", QCP.equals, actionId);
            QFilter transactionStatusFilter = new QFilter("datastatus", QCP.equals, ChgRecordStatusEnum.CHANGED.getCode());

            DynamicObject dy = helper.queryOne("id,bill,billsource,event", new QFilter[]{billIdFilter, transactionStatusFilter, actionFilter});
            boolean isSuccessBill = !Objects.isNull(dy);
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, null, isSuccessBill);
        }catch (Exception e){
            LOGGER.error("ChgActionService#isSuccessBill fail,",e);
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE,"query fail",null);
        }
    }

    /**
     * Applies the same first-form-wins rule as formatAction, but rows come from
     * queryOriginalArray, so billsource and chgaction are read as raw values and only action ids
     * are returned.
     */
    private List<Long> formatActionId(DynamicObject[] dyns, List<String> formIds) {
        Map<String, List<DynamicObject>> map = Arrays.stream(dyns).collect(
                Collectors.groupingBy(row -> row.getString("billsource")));
        for (String formId : formIds) {
            if (map.get(formId) != null) {
                return map.get(formId).stream().map(row -> row.getLong("chgaction")).collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }

    /**
     * 根据编码或者名称获取变动事项操作信息
     *  @param requestMap Map<String,Object>
     */
    public Map<String,Object> getChgActionByNumberOrName(Map<String,Object> requestMap) {
        try {
            Map<String, DynamicObject> data = new HashMap<>();
            // An empty string means every check in validateRequestMap passed; any other value
            // becomes the failure message.
            String errorMsg = validateRequestMap(requestMap);
            if (!HRStringUtils.equals("", errorMsg)) {
                return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE,errorMsg,null);
            }

            // These casts depend on the types validateRequestMap has just confirmed.
            String sign = (String) requestMap.get(PARAM_KEY_SIGN);
            Set values = (HashSet) requestMap.get(PARAM_KEY_VALUES);
            boolean isNewChgAction = (Boolean) requestMap.get(PARAM_KEY_ISNEWCHGACTION);

            // sign is used directly as the filter field name, which validation limits to number or
            // name.
            QFilter signQFilter = new QFilter(sign, QCP.in, values);
            QFilter isnewchgactionQFilter = new QFilter("isnewchgaction", QCP.equals, isNewChgAction);
            QFilter enableQFilter = new QFilter("enable",QCP.equals,"1");

            DynamicObject[] dyns = new HRBaseServiceHelper("hpfs_chgaction").loadDynamicObjectArray(new QFilter[]{signQFilter, isnewchgactionQFilter, enableQFilter});
            if (HRArrayUtils.isNotEmpty(dyns)) {
                // The result is keyed by each action's number or name, per sign; when two enabled
                // actions share a key, the merge function keeps the first one loaded.
                data.putAll(Arrays.asList(dyns).stream()
                    .collect(Collectors.toMap(dy -> dy.getString(sign),dy -> dy,(dy1, dy2) -> dy1)));
            }
            // Requested values with no match are simply absent from the map, and an empty map is
            // still reported as success.
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE,null,data);
        } catch (Exception ex) {
            LOGGER.error("ChgActionService#getChgActionByNumberOrName error", ex);
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE,"request exception",null);
        }
    }

    /**
     * Checks run in a fixed order and the first problem is returned: a missing key, sign other
     * than number or name, values that are not a HashSet, empty values, or isNewChgAction that is
     * not a Boolean. Example: {sign: "code", values: null} fails on the missing values key before
     * sign is checked.
     */
    private String validateRequestMap(Map<String, Object> requestMap) {
        for (String paramKey : PARAM_KEY_LIST) {
            Object param = requestMap.get(paramKey);
            if (Objects.isNull(param)) {
                return String.format("request parameter %s cannot be empty",paramKey);
            }
        }

        String sign = (String) requestMap.get(PARAM_KEY_SIGN);
        if (!(HRStringUtils.equals("number", sign) || HRStringUtils.equals("name",sign))) {
            return "request param sign only be 'number' or 'name'";
        }

        // This is a class check, so a Set of another class such as a TreeSet is rejected even
        // though it is a Set.
        if (!(requestMap.get(PARAM_KEY_VALUES) instanceof HashSet)) {
            return "request param values only be HashSet class type";
        }

        if (CollectionUtils.isEmpty((HashSet)requestMap.get(PARAM_KEY_VALUES))) {
            return "request param values is empty";
        }

        if (!(requestMap.get(PARAM_KEY_ISNEWCHGACTION) instanceof Boolean)) {
            return "request param isNewChgAction only be Boolean class type";
        }

        return "";
    }

    /**
     * 【新模型】根据变动业务的ID(actionId)，直接获取变动业务上指定的【变动业务单据】【任职记录的关系类型】【任职记录关系状态】【劳动关系类型】【劳动关系状态】
     *
     * @param actionIds 变动业务的ID
     * @return
     */
    public Map<String, Object> getNewChgRuleByActionIds(List<Long> actionIds) {
        // A null or empty id list fails at once with a localized message, before any query runs.
        if (actionIds == null || actionIds.isEmpty()) {
            String errorMsg = ResManager.loadKDString("变动操作不能为空。", "ChgRuleService_0", "hr-hpfs-business");
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE, errorMsg, null);
        }
        String selects = "id,mulbillsource,mulpersonlaborreltype,mulpersonlaborrelstatus" +
                ",mulemplaborreltype,mulemplaborrelstatus";
        // Only enabled new-model actions are read; ids that do not match are simply absent from
        // the result map.
        DynamicObject[] chgActionDyArr = new HRBaseServiceHelper("hpfs_chgaction").query(selects, new QFilter[]{
                new QFilter("id", QCP.in, actionIds),
                new QFilter("isnewchgaction", QCP.equals, "1"),
                new QFilter("enable", QCP.equals, "1")
        });
        if (chgActionDyArr == null || chgActionDyArr.length == 0) {
            // No matching action is reported as success with null data, not as an error.
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, "", null);
        }
        // Keyed by action id, and each value maps five keys to filtered collections. billsource is
        // gathered without status or enable checks, while the four labor relation fields drop
        // entries that fail those checks.
        Map<Long, Map<String, Object>> chgActionDyMap = Arrays.stream(chgActionDyArr).collect(Collectors.toMap(
                chgActionDy -> chgActionDy.getLong("id"),
                chgActionDy -> {
                    Map<String, Object> valueMap = new HashMap<>(16);
                    valueMap.put("billsource", getCollect(chgActionDy, "mulbillsource", false));
                    valueMap.put("personlaborreltype", getCollect(chgActionDy, "mulpersonlaborreltype", true));
                    valueMap.put("personlaborrelstatus", getCollect(chgActionDy, "mulpersonlaborrelstatus", true));
                    valueMap.put("laborreltype", getCollect(chgActionDy, "mulemplaborreltype", true));
                    valueMap.put("laborrelstatus", getCollect(chgActionDy, "mulemplaborrelstatus", true));
                    return valueMap;
                }
        ));
        return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, "", chgActionDyMap);
    }

    /**
     * Copies the base data objects referenced by a multi-select field into a new collection,
     * leaving the source collection as it is; an empty field yields an empty collection.
     */
    private DynamicObjectCollection getCollect(DynamicObject chgActionDy, String mulDyField, boolean checkEnable) {
        DynamicObjectCollection mulDyCollection = chgActionDy.getDynamicObjectCollection(mulDyField);
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        if (HRCollUtil.isEmpty(mulDyCollection)) {
            return dynamicObjectCollection;
        }

        LOGGER.info("mulDyField: {}, size: {}", mulDyField, mulDyCollection.size());

        for (DynamicObject mulDy : mulDyCollection) {
            // Each row of a multi-select field holds the referenced base data under fbasedataid;
            // when that is not loaded, the row is skipped and only the raw fbasedataid_id is
            // logged.
            DynamicObject basedataDy = mulDy.getDynamicObject("fbasedataid");
            if (Objects.nonNull(basedataDy)) {
                if (checkEnable) {
                    IDataEntityType dataEntityType = basedataDy.getDataEntityType();
                    DataEntityPropertyCollection properties = dataEntityType == null ? null : dataEntityType.getProperties();
                    // When the entity type or its properties are unavailable, the object is kept
                    // without any check.
                    if (null != properties) {
                        if (properties.containsKey("status")) {
                            //仅在基础资料含有该属性时校验
                            if (!HRStringUtils.equalsIgnoreCase("C", basedataDy.getString("status"))) {
                                LOGGER.info("data is invalid {}", basedataDy);
                                continue;
                            }
                        }
                        if (properties.containsKey("enable")) {
                            // enable must equal "1" exactly; an object is kept only if it passes
                            // every check that applies to its type.
                            if (!HRStringUtils.equals("1", basedataDy.getString("enable"))) {
                                LOGGER.info("data is disable {}", basedataDy);
                                continue;
                            }
                        }
                    }
                }
                dynamicObjectCollection.add(basedataDy);
            } else {
                Object basedataid = mulDy.get("fbasedataid_id");
                LOGGER.info("mulDyField: {}, basedataDy is null, basedataid:{}", mulDyField, basedataid);
            }
        }
        return dynamicObjectCollection;
    }
}
