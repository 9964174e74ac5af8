/*
 * Rolls back the business data a change bill wrote, starting from the change records found for a
 * bill id, change action and bill number. defaultRollback runs the steps in a fixed order: it
 * revokes history-model events (later events first), restores invalidated person attachments,
 * recalculates service lengths after a quit event, and re-enables or disables leader and position
 * assignments through remote services. It then reverses license and user-account changes and
 * deletes flow rows. Last, it marks the records with datastatus "4" and copies their change logs
 * with a rollback status. Most steps read the entry rows of each record, match chgentity.number
 * and chgmode against ChgModeEnum values, and use idbefore or idafter as the affected row id.
 * Parameter checking, response building and message publishing are offered to callers as separate
 * helpers.
 */
package kd.hr.hpfs.business.service.hpfsrollback;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventParam;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventResult;
import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.repository.RepositoryUtils;
import kd.hr.hpfs.business.domain.repository.hrpi.EmployeeAttachRepository;
import kd.hr.hpfs.business.domain.repository.hrpi.PersonEntityConfRepository;
import kd.hr.hpfs.business.domain.repository.hrpi.PersonRepository;
import kd.hr.hpfs.business.perchg.executor.enums.ChgLogStatusEnum;
import kd.hr.hpfs.business.service.cert.HRCertServiceHelper;
import kd.hrmp.hrpi.business.helper.revise.CalServiceLengthHandler;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;

/**
 * @Description: hrpfs业务数据回退
 */
public class HpfsRollbackServiceHelper {

    private static final Log LOG = LogFactory.getLog(HpfsRollbackServiceHelper.class);
    /**
     * Field list loaded for hrpi_empposorgrel rows in getHasDarkPosition and getHasLeaderPositon.
     * apositiontype is what getHasDarkPosition filters on; the other fields feed the parameter
     * maps built by enOrdisableLeader and enOrdisableDarkPosition.
     */
    private static final String PROPERTIES = "id, person,adminorg, startdate, position, depemp, apositiontype";
    private static final String PROPERTIES_EVENT = "id, event, boid, sourceentity";
    /**
     * Shared helper for hpfs_chglog, used by rollbackAddLog only to create empty log objects that
     * receive copied values.
     */
    private static final HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hpfs_chglog");
    private static final String UPDPLUGINPATH = "kd.hr.hpfs.business.perchg.service.impl.UpdateUserAfterDataFormatServiceImpl";

    /**
     * @Description: 根据传入的参数获取变动记录
     */
    public static DynamicObject[] queryChgRecordByBillAction(Map<String, Object> param){
        // bill and chgaction use "in", so they take whatever param holds, and billno must equal
        // billNo. Rows whose datastatus is "4" are left out. rollbackChgRecord sets that status,
        // so once a bill has been rolled back this query finds nothing and a repeated
        // defaultRollback returns at once.
        QFilter filter = new QFilter("bill", "in",param.get("billId"))
                .and("chgaction","in",param.get("chgaction"))
                .and("datastatus","!=","4")
                .and("billno","=",param.get("billNo"));
        return RepositoryUtils.queryDynamicObjects("hpfs_chgrecord", "", filter);
    }


    /**
     * @Description: 通用数据回退
     * param 传递billId单据Id、chgaction变动行为、billNo单据编号，可选传递eventId事件Id
     */
    public static void defaultRollback(Map<String, Object> param){
        // The records are read once and the same array is handed to every later step.
        // rollbackChgRecord is the only step that sets a field on these objects and runs near the
        // end; rollbackAddLog after it reads only id and event.
        DynamicObject[] chgRecords = queryChgRecordByBillAction(param);
        //若能查询到变动记录，则表示数据在add阶段添加过业务数据
        if(null == chgRecords || chgRecords.length <= 0){
            // No matching record means there is nothing to undo for this bill, so even an eventId
            // given in param is not revoked.
            return;
        }

        //按入参中的事件id单独回退数据
        rollbackDiscardData(param);

        //通过eventId的回退，通过业务ID查询出业务数据，做反向事件回退
        rollbackByEventId(chgRecords);
        // 回退数据的状态
        rollbackInvalidPersonAttach(chgRecords);
        // 回退离职数据的人员司龄、公司司龄
        reCalculateBusinessData4QuitRollback(chgRecords);
        //回退组织负责人
        rollbackOrgLeader(chgRecords);

        //回退岗位
        rollbackPosition(chgRecords);

        //证照的在职数据回退
        rollbackHRLicense(chgRecords);

        //回退工作流
        rollbackFlow(chgRecords);

        //回退bos系统登录账号
        rollbackSynBosUser(chgRecords);

        //终止变动记录
        rollbackChgRecord(chgRecords);

        //终止变动日志
        rollbackAddLog(chgRecords,ChgLogStatusEnum.ROLLBACK_SUCCESS.getFlag());
    }

    /**
     * 增加离职数据的回退，回退司龄数据
     * @param chgRecords
     */
    private static void reCalculateBusinessData4QuitRollback(DynamicObject[] chgRecords) {

        // Keeps only records whose change category has chgevent_id 1070L. Records without a
        // chgcategory are dropped first, so the second filter never reads a null category.
        List<DynamicObject> quitRecords = Arrays.asList(chgRecords).stream().filter(r -> null != r.get("chgcategory"))
                .filter(r -> {
                    DynamicObject chgcategory = r.getDynamicObject("chgcategory");
                    return 1070L == chgcategory.getLong("chgevent_id");
                })
                .collect(Collectors.toList());
        if (null == quitRecords || quitRecords.size() == 0) {
            LOG.info("HpfsRollbackServiceHelper#reCalculateSerlen4QuitRollback quitRecord is empty");
            return;
        }
        List<Long> quitEmployeeIds = new ArrayList<>();
        quitRecords.forEach(quitRecord -> {
            // For each kept record, the hrpi_employee entry rows give idbefore, the employee id
            // before the change; duplicates across records stay in the list.
            DynamicObjectCollection coll = quitRecord.getDynamicObjectCollection("entryentity");
            //收集变动前的员工ID
            quitEmployeeIds.addAll(coll.stream()
                    .filter(r -> HRStringUtils.equals(r.getString("chgentity.number"), "hrpi_employee"))
                    .map(r -> r.getLong("idbefore")).collect(Collectors.toList()));
        });

        if (quitEmployeeIds.size() > 0) {
            // Both recalculations share one transaction from TX.required(). An exception from
            // either is logged and marks the transaction for rollback but is not rethrown, so
            // defaultRollback carries on with its remaining steps even when service lengths were
            // not saved.
            TXHandle tx = TX.required();
            try {
                reCalculateComSerCount4QuitRollback(quitEmployeeIds);
                reCalculateCompanyWorkAge4QuitRollback(quitEmployeeIds);
            } catch (Exception e) {
                LOG.error("HpfsRollbackServiceHelper#reCalculateBusinessData4QuitRollback error", e);
                tx.markRollback();
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }
        }

    }

    /**
     * 重新计算公司司龄数据
     * @param quitEmployeeIds
     */
    private static void reCalculateCompanyWorkAge4QuitRollback(List<Long> quitEmployeeIds) {
        // Loads the empentrel rows of the given employees; an empty result ends the recalculation
        // without touching pernontsprop.
        DynamicObject[] empentrelDys = EmployeeAttachRepository.queryEmployeeAttchByEmployeeIds(quitEmployeeIds, EmployeeAttachRepository.getHrpiEmpentrelHelper());
        if (null == empentrelDys || empentrelDys.length == 0) {
            LOG.warn("HpfsRollbackServiceHelper#reCalculateCompanyWorkAge4QuitRollback queryEmpentrel result is empty");
            return;
        }
        // The person ids of those rows select the pernontsprop rows whose entservicelen is
        // rewritten below.
        Set<Long> personIds = Arrays.stream(empentrelDys).map(empentrel -> empentrel.getLong("person.id"))
                .collect(Collectors.toSet());
        DynamicObject[] personontSpropDys = PersonRepository.queryPernontspropByPersonId(personIds);

        // Rows sharing a boid are grouped, and the row whose own id equals the boid is treated as
        // the current one. Example: rows (id 7, boid 7), (id 9, boid 7) and (id 8, boid 8) give
        // {7: [row 7, row 9], 8: [row 8]}, with rows 7 and 8 as current rows.
        Map<Long, List<DynamicObject>> empentrelDyMap = groupByDataByBoid(empentrelDys);
        // 按业务ID重新计算当前任职经历的服务年限
        for (Map.Entry<Long, List<DynamicObject>> empentrelEntry : empentrelDyMap.entrySet()) {
            Long empentrelBoid = empentrelEntry.getKey();
            List<DynamicObject> empentrelList = empentrelEntry.getValue();
            // A group with no row whose id equals its boid, or whose current row lacks a
            // startdate, is skipped. Its rows are still passed to the bulk update below,
            // unchanged.
            Optional<DynamicObject> first = empentrelList.stream().filter(dy -> dy.getLong("id") == empentrelBoid).findFirst();
            if (!first.isPresent()) {
                continue;
            }
            DynamicObject currentEmpentrel = first.get();

            // 服务年限调整值
            BigDecimal adjustlength = getBigDecimalDefaultZero(currentEmpentrel, "adjustlength");
            Date startdate = currentEmpentrel.getDate("startdate");
            if(startdate == null){
                continue;
            }
            // 服务年限的计算方式
            String serviceAgeScheme = currentEmpentrel.getString("serviceagescheme");
            long personId = currentEmpentrel.getLong("person.id");

            BigDecimal serviceLength;
            // Scheme "2" computes the length with calcEmpentrelContinuation for the single current
            // row and looks it up by employee.mid, falling back to zero when absent. Any other
            // value, null included, uses calcServiceLength from startdate to now with
            // adjustlength.
            if ("2".equals(serviceAgeScheme)) {
                Map<Long, BigDecimal> companyAgeMap = CalServiceLengthHandler.calcEmpentrelContinuation(Collections.singletonList(currentEmpentrel),
                        "1", "0");
                serviceLength = companyAgeMap.getOrDefault(currentEmpentrel.getLong("employee.mid"), BigDecimal.ZERO);
            } else {
                serviceLength = CalServiceLengthHandler.calcServiceLength(startdate, new Date(), adjustlength, currentEmpentrel);
            }
            // The computed length is written to every row of the group, not only the current one,
            // and to each pernontsprop row of the same person.
            empentrelList.forEach(dynamicObject -> dynamicObject.set("servicelength", serviceLength));
            Arrays.stream(personontSpropDys)
                    .filter(personontSpropDy -> personontSpropDy.getLong("person.id") == personId)
                    .forEach(personontSpropDy -> personontSpropDy.set("entservicelen", serviceLength));

        }

        // Both arrays are saved in bulk after the loop, inside the caller's transaction.
        EmployeeAttachRepository.getHrpiEmpentrelHelper().update(empentrelDys);
        PersonRepository.getPernontspropHelper().update(personontSpropDys);
    }

    /**
     * 重新计算公司司龄、社会工龄字段
     * @param quitEmployeeIds
     */
    private static void reCalculateComSerCount4QuitRollback(List<Long> quitEmployeeIds) {
        // Same grouping by boid as reCalculateCompanyWorkAge4QuitRollback, applied to the
        // perserlen rows of the quitting employees.
        DynamicObject[] perserDys = EmployeeAttachRepository.queryEmployeeAttchByEmployeeIds(quitEmployeeIds, EmployeeAttachRepository.getHrpiPerserlenHelper());
        if (null == perserDys || perserDys.length == 0) {
            LOG.warn("HpfsRollbackServiceHelper#reCalculateComSerCount4QuitRollback perserDys result is empty");
            return;
        }
        Map<Long, List<DynamicObject>> perserDyMap = groupByDataByBoid(perserDys);

        for (Map.Entry<Long, List<DynamicObject>> perseEntry : perserDyMap.entrySet()) {
            Long perseBoid = perseEntry.getKey();
            List<DynamicObject> perseList = perseEntry.getValue();
            Optional<DynamicObject> first = perseList.stream().filter(dy -> dy.getLong("id") == perseBoid).findFirst();
            if (!first.isPresent()) {
                LOG.warn("HpfsRollbackServiceHelper#reCalculateComSerCount4QuitRollback currentPerserlen is empty");
                continue;
            }
            DynamicObject perserDy = first.get();
            // 到公司时间
            Date joinDate = perserDy.getDate("joincomdate");
            // 参加工作时间
            Date joinworktime = perserDy.getDate("joinworktime");
            // 公司司龄调整年限
            BigDecimal adjustcomtime = getBigDecimalDefaultZero(perserDy, "adjustcomtime");
            // 社会工龄调整年限
            BigDecimal adjustworkage = getBigDecimalDefaultZero(perserDy, "adjustworkage");
            // 社会工龄
            BigDecimal socialworkage = adjustworkage.add(BusinessUtils.calcYearsDiff(new Date(), joinworktime));
            // 公司司龄
            BigDecimal comserCount = HRPerserlenHelper.calcComsercountByEmployeeId(joinDate, adjustcomtime, perserDy.getLong("employee_id"));
            // Both values come from the current row and are copied to every row of its group. For
            // example, adjustworkage 1.5 with calcYearsDiff returning 10.2 gives socialworkage
            // 11.7. comsercount is left to calcComsercountByEmployeeId with joincomdate,
            // adjustcomtime and the employee id.
            perseList.forEach(perserlen -> {
                perserlen.set("comsercount", comserCount);
                perserlen.set("socialworkage", socialworkage);
            });

        }
        // One bulk update, which also includes groups skipped for lacking a current row.
        EmployeeAttachRepository.getHrpiPerserlenHelper().update(perserDys);
    }

    /**
     * 获取BigDecimal字段值，如果为空返回0
     * @param dynamicObject
     * @param propertyKey
     * @return
     */
    private static BigDecimal getBigDecimalDefaultZero(DynamicObject dynamicObject, String propertyKey) {
        // A null object or null field gives BigDecimal.ZERO, so the add calls and service-length
        // helpers never receive null; the field is read twice.
        if (null == dynamicObject || null == dynamicObject.getBigDecimal(propertyKey)) {
            return BigDecimal.ZERO;
        }
        return dynamicObject.getBigDecimal(propertyKey);
    }

    /**
     * 根据boid分组
     * @param data
     * @return
     */
    private static Map<Long, List<DynamicObject>> groupByDataByBoid(DynamicObject[] data) {
        // Uses toMap keyed by boid. The first row of a boid creates a one-element list and the
        // merge function appends each further row, so each list keeps array order.
        return Arrays.stream(data).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"),
                dynamicObject -> {
                    List<DynamicObject> newList = new ArrayList<>();
                    newList.add(dynamicObject);
                    return newList;
                }, (oldList, newList) -> {
                    oldList.addAll(newList);
                    return oldList;
                }));
    }

    /**
     * 按入参中的事件ID强制回退数据
     */
    private static void rollbackDiscardData(Map<String, Object> param) {
        // Runs only when param carries an eventId; its toString is parsed as a Long, and zero or
        // negative values are ignored. Any failure, from a non-numeric id to a failed revocation,
        // is logged and replaced by a KDBizException with the HpfsRollbackServiceHelper_9 message.
        // That exception stops defaultRollback before any record-based step runs.
        LOG.info("==rollbackDiscardData begin==");
        if(null != param.get("eventId")){
            try {
                LOG.info("==rollbackDiscardData eventId=={}",param.get("eventId"));
                Long eventId = Long.valueOf(param.get("eventId").toString());
                if (eventId > 0) {
                    //回退本事务事件，如果存在待生效事件，那么连带待生效一起回退
                    forceRollbackDataByEventId(eventId);
                }
            } catch (Exception ex) {
                LOG.error("==rollbackDiscardData exception eventId=={}, exception is {}",param.get("eventId"), ex);
                throw new KDBizException(ResManager.loadKDString("已存在事务变动交叉配置。", "HpfsRollbackServiceHelper_9", "hr-hpfs-business"));
            }
        }
        LOG.info("==rollbackDiscardData end==");
    }

    /**
     * 回退bos系统用户
     */
    public static void rollbackSynBosUser(DynamicObject[] chgRecords) {
        // Each record is handled according to its change event, and every record of the bill is
        // synced.
        for(DynamicObject chgRec : chgRecords){
            DynamicObjectCollection coll = chgRec.getDynamicObjectCollection("entryentity");
            // A record with no entries is skipped.
            if(CollectionUtils.isEmpty(coll)){
                LOG.info("==CHG_RECORD COLL is empty==");
                continue;
            }
            // The record's change event picks the branch. Events in LICENSE_OUT undo a quit.
            // Otherwise, hrpi_person rows with chgmode UNCHANGED choose between an update rollback
            // and, for LICENSE_IN events, a rejoin rollback.
            long chgEventId = chgRec.getLong("chgcategory.chgevent.id");
            if(HRCertServiceHelper.LICENSE_OUT.contains(chgEventId)){
                //证照离职事件：回退离职
                backQuit(coll);
            }else {
                // Person ids come from idafter of hrpi_person rows. For example, UNCHANGED rows
                // for persons 5 and 6 give {5, 6}, which becomes one "back_update" sync unless the
                // event is in LICENSE_IN.
                Set<Long> personSet = coll.stream().filter(row -> HRStringUtils.equals(row.getString("chgentity.number"), "hrpi_person")
                        && HRStringUtils.equals(row.getString("chgmode"), ChgModeEnum.UNCHANGED.getChgMode())).map(row -> row.getLong("idafter"))
                        .collect(Collectors.toSet());
                if (!CollectionUtils.isEmpty(personSet) && !HRCertServiceHelper.LICENSE_IN.contains(chgEventId)) {
                    //非证照入职事件且人员变动方式为4时，回退更新用户
                    synBosUser(personSet, null, "back_update");
                }else if(!CollectionUtils.isEmpty(personSet) && HRCertServiceHelper.LICENSE_IN.contains(chgEventId)){
                    //证照入职事件：按再次入职回退
                    backAgainJoin(personSet,personSet);
                    continue;
                }else {
                    // Reached only when no UNCHANGED person row exists: UPDATE rows give the
                    // original persons and ADD_NEW rows the new ones. Both present means a rejoin
                    // is undone; only new persons means a plain join is undone with "back_join";
                    // only UPDATE rows cause no sync.
                    Set<Long> oldpersonSet = coll.stream().filter(row -> HRStringUtils.equals(row.getString("chgentity.number"), "hrpi_person")
                            && HRStringUtils.equals(row.getString("chgmode"), ChgModeEnum.UPDATE.getChgMode())).map(row -> row.getLong("idafter"))
                            .collect(Collectors.toSet());
                    Set<Long> newpersonSet = coll.stream().filter(row -> HRStringUtils.equals(row.getString("chgentity.number"), "hrpi_person")
                            && HRStringUtils.equals(row.getString("chgmode"), ChgModeEnum.ADD_NEW.getChgMode())).map(row -> row.getLong("idafter"))
                            .collect(Collectors.toSet());
                    if(!CollectionUtils.isEmpty(oldpersonSet) && !CollectionUtils.isEmpty(newpersonSet)){
                        backAgainJoin(oldpersonSet,newpersonSet);
                        continue;
                    }
                    else if (!CollectionUtils.isEmpty(newpersonSet)) {
                        //新增人员：回退入职
                        synBosUser(newpersonSet, "back_join");
                        continue;
                    }
                }
            }
        }

    }

    /**
     * 再次入职回退：新人员回退入职，原人员依次启用用户、禁用更新、禁用用户
     */
    private static void backAgainJoin(Set<Long> oldpersonSet, Set<Long> newpersonSet) {
        // Four separate sync calls in this order: the new persons get "back_join", then the
        // original persons get "enble_bos_user", "disableupdate" and "disble_bos_user". The
        // LICENSE_IN branch passes the same set as both arguments.
        synBosUser(newpersonSet, "back_join");
        synBosUser(oldpersonSet, "enble_bos_user");
        synBosUser(oldpersonSet, "disableupdate");
        synBosUser(oldpersonSet, "disble_bos_user");
    }

    /**
     * 离职回退：回退为在职
     */
    private static void backQuit(DynamicObjectCollection coll ) {
        // Uses the idafter of the first hrpi_person row and the first hrpi_employee row,
        // defaulting to 0 when a row is missing. A zero id is only logged and the sync still runs;
        // a zero employee id is then left out of the request by buildSynPersonParam, since it is
        // not above zero.
        Long personId = coll.stream().filter(row -> HRStringUtils.equals(row.getString("chgentity.number"), "hrpi_person"))
                .map(row -> row.getLong("idafter")).findFirst().orElse(0L);
        Long employeeId = coll.stream().filter(row -> HRStringUtils.equals(row.getString("chgentity.number"), "hrpi_employee"))
                .map(row -> row.getLong("idafter")).findFirst().orElse(0L);
        if(null == personId || null == employeeId || personId == 0L || employeeId == 0L){
            LOG.warn("HpfsRollbackServiceHelper#backQuit record personId or employeeId is empty");
        }
        Map<Long, Long> personEmpMap = new HashMap<>();
        personEmpMap.put(personId, employeeId);
        Set<Long> personSet = new HashSet<>();
        personSet.add(personId);
        synBosUser(personSet, personEmpMap,"back_quit");
    }

    private static void synBosUser(Set<Long> personSet,String synType) {
        synBosUser(personSet, null,synType);
    }

    private static void synBosUser(Set<Long> personSet, Map<Long, Long> personEmpMap, String synType){
            // An empty person set, or no hrpi_person rows found for it, means no remote call.
            if(CollectionUtils.isEmpty(personSet)){
                return;
            }
            // Persons are reloaded so the request carries their current number and name.
            DynamicObject[] personDys = RepositoryUtils.queryByIds("hrpi_person", "", personSet);
            if(null == personDys || personDys.length <= 0){
                return;
            }
            List<Map<String, Object>> userList = new ArrayList<>(personDys.length);
            for(DynamicObject personDy : personDys) {
                userList.add(buildSynPersonParam(personDy,personEmpMap,synType));
            }
            if(!CollectionUtils.isEmpty(userList)){
                LOG.info("===userList:{}==",userList);
                // All persons go in a single syncPersonToSysUer call, with the list as its only
                // argument. A failed result is only logged, with its message when one is given;
                // nothing is thrown, so the rollback continues.
                Map<String, Object> res = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService","syncPersonToSysUer", new Object[]{userList});
                LOG.info("===SYNC_PERSON_SERVICE res:{}==",res);
                if ((boolean) res.get("success")) {
                    LOG.info("==CHG_HPFS ROLLBACK syncPersonToSysUer success");
                } else if (res.get("message") != null){
                    LOG.error("==CHG_HPFS ROLLBACK syncPersonToSysUer fail, the error message is{}", res.get("message").toString());
                }
            }
    }

    /**
     * 构建账号同步需要的参数
     */
    public static Map<String, Object> buildSynPersonParam(DynamicObject personDy, Map<Long, Long> personEmpMap, String synType){
        // Builds the request map for one person: id, number, name and sync type. employeeid is
        // added only when the map holds a value above zero for this person. For example, {101:
        // 202} adds employeeid 202 for person 101, while {101: 0} or a null map adds nothing.
        Map<String, Object> synPersonParam = new HashMap<>(16);
        String number = personDy.getString("number");
        String name = personDy.getString("name");
        Long personid = personDy.getLong("id");
        synPersonParam.put("personid",personid);
        synPersonParam.put("number", number);
        synPersonParam.put("name",name);
        synPersonParam.put("synctype",synType);
        if(null != personEmpMap && null != personEmpMap.get(personid) && personEmpMap.get(personid) > 0){
            synPersonParam.put("employeeid", personEmpMap.get(personid));
        }
        return synPersonParam;
    }

    /**
     * 构建账号同步需要的参数
     */
    public static Map<String, Object> buildSynPersonParam(DynamicObject personDy, String synType){
        // Same map as the three-argument variant, but never with employeeid.
        Map<String, Object> synPersonParam = new HashMap<>(16);
        String number = personDy.getString("number");
        String name = personDy.getString("name");
        Long personid = personDy.getLong("id");
        synPersonParam.put("personid",personid);
        synPersonParam.put("number", number);
        synPersonParam.put("name",name);
        synPersonParam.put("synctype",synType);
        return synPersonParam;
    }

    /**
     * 回退证照数据
     */
    private static void rollbackHRLicense(DynamicObject[] chgRecords) {
        // When the first record's event is in LICENSE_IN, hrpi_person rows are collected by
        // idafter. When it is in LICENSE_OUT, hspm_ermanfile rows with chgmode INVALID or DELETE
        // are collected. Each id maps to the record that produced it, and a later record replaces
        // an earlier one for the same id.
        Map<Long, DynamicObject> licenseInMap = new HashMap<>(chgRecords.length);
        Map<Long, DynamicObject> licenseOutMap = new HashMap<>(chgRecords.length);
        // The first record's event applies to every record. chgRecords must not be empty, which
        // defaultRollback ensures by returning early.
        long chgEventId = chgRecords[0].getLong("chgcategory.chgevent.id");
        for (DynamicObject chgRecord : chgRecords) {
            DynamicObjectCollection coll = chgRecord.getDynamicObjectCollection("entryentity");
            if(!CollectionUtils.isEmpty(coll)){
                for(DynamicObject dy : coll){
                    String chgentityNum = dy.getString("chgentity.number");
                    if(HRCertServiceHelper.LICENSE_IN.contains(chgEventId) && HRStringUtils.equals("hrpi_person",chgentityNum)){
                        licenseInMap.put(dy.getLong("idafter"),chgRecord);
                    }
                    if (HRCertServiceHelper.LICENSE_OUT.contains(chgEventId) && HRStringUtils.equals("hspm_ermanfile",chgentityNum)
                            && (ChgModeEnum.INVALID.getChgMode().equals(dy.getString("chgmode"))
                            || ChgModeEnum.DELETE.getChgMode().equals(dy.getString("chgmode")))){
                        licenseOutMap.put(dy.getLong("idafter"),chgRecord);
                    }
                }
            }
        }
        // Both maps are handed over even when empty, each with the same event id.
        HRCertServiceHelper.rollbackLicenseExcute(licenseInMap,chgEventId);
        HRCertServiceHelper.rollbackLicenseExcute(licenseOutMap,chgEventId);
    }


    /**
     * 回退变动日志：复制主事务成功或失败的变动日志，新增一条指定状态的日志
     * @param chgRecords
     */
    private static void rollbackAddLog(DynamicObject[] chgRecords, String logStatus) {
        // Only records with a nonzero event take part. For example, records (id 11, event 5) and
        // (id 12, event 0) give recordIds {11} and eventIds {5}.
        Set<Long> recordIds = new HashSet<>(chgRecords.length);
        Set<Long> eventIds = new HashSet<>(chgRecords.length);
        for (DynamicObject chgDy : chgRecords) {
            long eventId = chgDy.getLong("event");
            if (eventId != 0){
                recordIds.add(chgDy.getLong("id"));
                eventIds.add(eventId);
            }
        }
        // A log matches when its chgrecord is in one set and its event in the other, so the two
        // sets are matched independently rather than as pairs.
        DynamicObject[] chgLogs = queryLogByRecIdAndEventId(recordIds,eventIds);
        if (null != chgLogs && chgLogs.length > 0) {
            List<DynamicObject> copyChgLogs = new ArrayList<>(chgLogs.length);
            for (DynamicObject dy : chgLogs) {
                // Each matched log is copied into a new hpfs_chglog object without its id, so a
                // new row is saved beside the original, stamped with the current time and the
                // given status. The original logs are not changed.
                DynamicObject logDy = logHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(dy, logDy, Sets.newHashSet("id"));
                logDy.set("consumeexetime", new Date());
                logDy.set("transactionstatus", logStatus);
                copyChgLogs.add(logDy);
            }
            RepositoryUtils.saveDynamicObjects("hpfs_chglog", copyChgLogs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 回退变动记录，修改数据状态为已回退
     */
    private static void rollbackChgRecord(DynamicObject[] chgRecords) {
        // "4" is the status queryChgRecordByBillAction filters out, so these records drop out of
        // later lookups once saved.
        for (DynamicObject chgDy : chgRecords) {
            chgDy.set("datastatus","4");
        }
        RepositoryUtils.updDynamicObjects("hpfs_chgrecord",chgRecords);
    }

    /**
     * 回退任职岗位&兼职信息
     * @param chgRecords
     */
    private static void rollbackPosition(DynamicObject[] chgRecords) {
        // hrpi_empposorgrel rows decide the direction. An ADD_NEW row was created by the bill, so
        // its id goes to the disable map; an INVALID or DELETE row goes to the enable map to undo
        // that change. Keys are idafter, so a repeated id keeps the last record.
        Map<Long, DynamicObject> enablePositionMap = new HashMap<>(chgRecords.length);
        Map<Long, DynamicObject> disablePositionMap = new HashMap<>(chgRecords.length);
        for (DynamicObject chgRecord : chgRecords) {
            DynamicObjectCollection coll = chgRecord.getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(coll)) {
                for (DynamicObject dy : coll) {
                    String chgentityNum = dy.getString("chgentity.number");
                    if (HRStringUtils.equals("hrpi_empposorgrel", chgentityNum)) {
                        if (ChgModeEnum.ADD_NEW.getChgMode().equals(dy.getString("chgmode"))) {
                            disablePositionMap.put(dy.getLong("idafter"), chgRecord);
                        }
                        if (ChgModeEnum.INVALID.getChgMode().equals(dy.getString("chgmode")) || ChgModeEnum.DELETE.getChgMode().equals(dy.getString("chgmode"))) {
                            enablePositionMap.put(dy.getLong("idafter"), chgRecord);
                        }
                    }
                }
            }
        }
        //修改状态为停用，即回退启用
        if (!CollectionUtils.isEmpty(disablePositionMap)) {
            List<Map<String, Object>> paramsList = new ArrayList<>(16);
            // Only assignments kept by getHasDarkPosition produce parameters. If none are kept,
            // the list stays empty and invokeHbpmService makes no call.
            Map<Long, DynamicObject> disableMap= getHasDarkPosition(disablePositionMap);
            enOrdisableDarkPosition(disableMap, paramsList);
            // The result is only logged; a failure reported by the service does not stop the
            // rollback.
            Map<String, Object> result = invokeHbpmService("hbpm", "IStandardPositionService", "disableDarkPosition", paramsList);
            LOG.info("==disableDarkPosition result:{}==",result);
        }
        //修改状态为启用，即回退停用
        if (!CollectionUtils.isEmpty(enablePositionMap)) {
            List<Map<String, Object>> paramsList = new ArrayList<>(16);
            Map<Long, DynamicObject> enableMap=    getHasDarkPosition(enablePositionMap);
            enOrdisableDarkPosition(enableMap, paramsList);
            Map<String, Object> result = invokeHbpmService("hbpm", "IStandardPositionService", "enableDarkPosition", paramsList);
            LOG.info("==enableDarkPosition result:{}==",result);
        }
    }

    /**
     * 获取有暗岗的任职经历
     * @param enOrdisablePositionMap
     * @return
     */
    private static Map<Long, DynamicObject> getHasDarkPosition( Map<Long, DynamicObject> enOrdisablePositionMap) {
        // Reloads the assignments by id with the PROPERTIES fields and keeps those whose
        // apositiontype is "0" or "2", keyed by id.
        QFilter disFilter = new QFilter("id", "in", enOrdisablePositionMap.keySet());
        DynamicObject[] enOrdisableEmps = RepositoryUtils.queryDynamicObjects("hrpi_empposorgrel", PROPERTIES, disFilter);
        //过滤出暗岗
        return  Arrays.stream(enOrdisableEmps)
                .filter(dy -> "0".equals(dy.getString("apositiontype"))
                        || "2".equals(dy.getString("apositiontype"))
                ).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (oldVal, newVal) -> newVal));
    }

    /**
     * 回退工作流数据，按变动记录ID删除人员流程信息
     */
    private static void rollbackFlow(DynamicObject[] chgRecords) {
        // One delete of hpfs_personflow rows for all record ids of the bill.
        Set<Long> recordIds = Arrays.stream(chgRecords).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        RepositoryUtils.delFlowInfoByRecordId("hpfs_personflow",recordIds);
        LOG.info("==DEL recordIds :{}==", recordIds);
    }


    /**
     * 业务数据回退，按变动记录的事件ID反向回退业务数据
     */
    private static void rollbackByEventId(DynamicObject[] chgRecords){
        // Each record's event is revoked in record order, its later events first. A zero event is
        // logged and skipped. Exceptions are not caught here and propagate out of defaultRollback.
        for (DynamicObject chgRecord : chgRecords) {
            Long eventId = chgRecord.getLong("event");
            if (null != eventId && eventId != 0) {
                forceRollbackDataByEventId(eventId);
            } else {
                LOG.info("==rollbackByEventId eventId is empty, the recordId is {}",chgRecord.get("id"));
            }

        }
    }

    /**
     * 强制回退事务事件，调用回退接口回退本事务
     */
    private static void forceRollbackDataByEventId(Long eventId) {
        // Later events are revoked before the event itself, each through rollbackData.
        rollbackLaterEvent(eventId);
        rollbackData(eventId);
    }

    /**
     * 回退事务事件
     * 1.通过事件id查询后续事件
     * 2.调用回退逻辑，直接回退后续所有事件
     */
    private static void rollbackLaterEvent(Long eventId) {
        LOG.info("==rollbackLaterEvent eventId:{}==", eventId);
        // Asks the history model for the later events of this event, under the same register group
        // app id that rollbackData uses.
        HisSearchLaterEventParam searchLaterEventParam = new HisSearchLaterEventParam();
        searchLaterEventParam.setEventId(eventId);
        searchLaterEventParam.setResisterEventGroupAppId("0QO140ANVBBZ");
        HrApiResponse<HisSearchLaterEventResult> response = HisModelController.getInstance().searchLaterEvent(searchLaterEventParam);
        LOG.info("==rollbackLaterEvent searchLaterEvent response:{}==", SerializationUtils.toJsonString(response));
        // An unsuccessful search throws with the service's error message, so none of the event's
        // data is revoked. A null or empty result means there is nothing later to undo.
        if (!response.isSuccess()) {
            LOG.info("==rollbackLaterEvent searchLaterEvent exception:{}==", response.getErrorMessage());
            throw new KDBizException(response.getErrorMessage());
        }
        if (null == response.getData() || null == response.getData().getLaterEventBoList() || response.getData().getLaterEventBoList().length == 0) {
            LOG.info("==rollbackLaterEvent searchLaterEvent response data is empty");
            return;
        }
        LaterEventBo[] laterEventBoArr = response.getData().getLaterEventBoList();
        // Later events are revoked in the order the search returns them.
        for (LaterEventBo laterEventBo : laterEventBoArr) {
            rollbackData(laterEventBo.getEventId());
        }
    }

    /**
     * 回退该事件id的所有数据
     */
    private static void rollbackData(Long eventId) {
        LOG.info("==rollbackData eventId:{}==", eventId);
        // Sends one revocation request for the event. Nothing is read back from the call, so only
        // an exception from revocationEvent stops the caller.
        HisTransRevocationListBo listHisBo = new HisTransRevocationListBo();
        listHisBo.setEventId(eventId);
        listHisBo.setResisterEventGroupAppId("0QO140ANVBBZ");
        LOG.info("==rollbackData listHisBo:{}==", listHisBo.getEventId());
        HisModelController.getInstance().revocationEvent(listHisBo);
        LOG.info("==rollbackData success ==");
    }


    /**
     * 回退组织负责人的实现
     */
    private static Map<String,Object> rollbackOrgLeader(DynamicObject[] chgRecords){
        // Same classification as rollbackPosition: ADD_NEW assignment rows are to be disabled, and
        // INVALID or DELETE rows enabled, keyed by idafter.
        Map<Long, DynamicObject> enableLeaderMap = new HashMap<>(chgRecords.length);
        Map<Long, DynamicObject> disableLeaderMap = new HashMap<>(chgRecords.length);
        for (DynamicObject chgRecord : chgRecords) {
            DynamicObjectCollection coll = chgRecord.getDynamicObjectCollection("entryentity");
            if(!CollectionUtils.isEmpty(coll)){
                for(DynamicObject dy : coll){
                    String chgentityNum = dy.getString("chgentity.number");
                    if(HRStringUtils.equals("hrpi_empposorgrel",chgentityNum)){
                        if(ChgModeEnum.ADD_NEW.getChgMode().equals(dy.getString("chgmode"))){
                            disableLeaderMap.put(dy.getLong("idafter"),chgRecord);
                        }
                        if(ChgModeEnum.INVALID.getChgMode().equals(dy.getString("chgmode")) || ChgModeEnum.DELETE.getChgMode().equals(dy.getString("chgmode"))){
                            enableLeaderMap.put(dy.getLong("idafter"),chgRecord);
                        }
                    }
                }
            }
        }
        // Disable entries (operatetype "1") are appended before enable entries (operatetype "0").
        // Both go to setChargePerson in a single call, and the response is only logged.
        List<Map<String, Object>> chargePersonParam = new ArrayList<>(16);
        if(!CollectionUtils.isEmpty(disableLeaderMap)){
            Map<Long, DynamicObject> disableMap = getHasLeaderPositon(disableLeaderMap);
            enOrdisableLeader(disableMap, chargePersonParam, "1");
        }
        if(!CollectionUtils.isEmpty(enableLeaderMap)){
            Map<Long, DynamicObject> enableMap = getHasLeaderPositon(enableLeaderMap);
            enOrdisableLeader(enableMap, chargePersonParam, "0");
        }
        if(!CollectionUtils.isEmpty(chargePersonParam)){
            LOG.info("==setChargePerson chargePersonParam:{}==", chargePersonParam);
            Map<String, Object> responMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi","IHRPIChargeService","setChargePerson", new Object[]{chargePersonParam});
            LOG.info("==chargePersonParam.responMap:{}==", responMap);
        }
        // The returned map is empty on every path, and defaultRollback does not use it.
        return new HashMap<>();
    }

    /**
     * 恢复被失效的人员附属信息的数据状态
     * @param chgRecords
     */
    public static void rollbackInvalidPersonAttach(DynamicObject[] chgRecords) {
        LOG.info("HpfsRollbackServiceHelper#rollbackInvalidPersonAttach begin");
        // Entity numbers configured as person attachments; only entry rows for these entities with
        // chgmode INVALID are restored.
        List<String> personAttachEntityNumber = PersonEntityConfRepository.getPersonAttachEntityNumber();
        for (DynamicObject chgRecord : chgRecords) {
            DynamicObjectCollection coll = chgRecord.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(coll)) {
                continue;
            }
            for (DynamicObject record : coll) {
                String entityName = record.getString("chgentity.number");
                if (!personAttachEntityNumber.contains(entityName)
                        || !ChgModeEnum.INVALID.getChgMode().equals(record.getString("chgmode"))) {
                    continue;
                }
                // idbefore is the id of the invalidated row. It is parsed as a Long, loaded, given
                // datastatus "1" and saved, with one load and one update per entry row. A row no
                // longer found is only logged.
                String boid = record.getString("idbefore");
                LOG.info("HpfsRollbackServiceHelper#rollbackInvalidPersonAttach, entityNumber is {}, boid is {}", entityName, boid);
                QFilter idFilter = new QFilter("id", "=", Long.valueOf(boid));
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
                DynamicObject invalidPersonAttachDy = serviceHelper.loadDynamicObject(new QFilter[]{idFilter});
                if (Objects.nonNull(invalidPersonAttachDy)) {
                    invalidPersonAttachDy.set("datastatus", "1");
                    serviceHelper.updateDataOne(invalidPersonAttachDy);
                } else {
                    LOG.warn("HpfsRollbackServiceHelper#rollbackInvalidPersonAttach queryData empty, entityNumber is {}, boid is {}", entityName, boid);
                }
            }
        }

    }

    /**
     * 获取负责人岗位的任职经历
     * @param enOrdisableLeaderMap
     * @return
     */
    public static Map<Long, DynamicObject> getHasLeaderPositon(Map<Long, DynamicObject> enOrdisableLeaderMap) {
        // Reloads the assignments by id and keeps those whose position.isleader is "1", keyed by
        // id.
        QFilter disFilter = new QFilter("id", "in", enOrdisableLeaderMap.keySet());
        DynamicObject[] disableEmps = RepositoryUtils.queryDynamicObjects("hrpi_empposorgrel", PROPERTIES, disFilter);
        //过滤出负责人岗位
        return  Arrays.stream(disableEmps)
                .filter(dy -> "1".equals(dy.getString("position.isleader"))
                ).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (oldVal, newVal) -> newVal));
    }

    public static void enOrdisableLeader(Map<Long, DynamicObject> enOrdisableMap,
                                         List<Map<String, Object>> chargePersonParam, String operatetype ) {
        // Appends one map per assignment to the caller's list instead of returning a new one, so
        // disable and enable entries share the list; a null or empty map adds nothing.
        // changesource is the fixed value 1030L, and effdt is the assignment's startdate.
        if(!CollectionUtils.isEmpty(enOrdisableMap)){
            for(Map.Entry<Long, DynamicObject> entry : enOrdisableMap.entrySet()){
                DynamicObject dy = entry.getValue();
                Map<String, Object> parm = new HashMap<>(8);
                parm.put("operatetype", operatetype);
                parm.put("person",dy.getLong("person.id"));
                parm.put("changesource", 1030L);
                parm.put("effdt", dy.getDate("startdate"));
                parm.put("adminorg", dy.getLong("adminorg.id"));
                parm.put("depemp", dy.getLong("depemp.id"));
                chargePersonParam.add(parm);
            }
        }
    }

    public static void enOrdisableDarkPosition(Map<Long, DynamicObject> enOrdisableMap, List<Map<String, Object>> paramsList) {
        // Each assignment contributes only its position id to the caller's list; a null or empty
        // map adds nothing.
        if(!CollectionUtils.isEmpty(enOrdisableMap)){
            for(Map.Entry<Long, DynamicObject> entry : enOrdisableMap.entrySet()){
                DynamicObject dy = entry.getValue();
                Map<String, Object> parm = new HashMap<>(8);
                parm.put("position",dy.getLong("position.id"));
                paramsList.add(parm);
            }
        }
    }



    /**
     * 校验通用入参信息
     * @return
     */
    public static String checkParams(Map<String, Object> param) {
        // Returns an empty string when all three values are present, otherwise the concatenated
        // messages. A null or empty map gives only the HpfsRollbackServiceHelper_4 message. billId
        // and chgaction must be Long values, since they are cast before the zero check, and billNo
        // must be a String.
        if(CollectionUtils.isEmpty(param)){
            return ResManager.loadKDString("入参为空", "HpfsRollbackServiceHelper_4", "hr-hpfs-business");
        }
        StringBuilder sb = new StringBuilder();
        if(HRObjectUtils.isEmpty(param.get("billId")) || (Long)param.get("billId") == 0){
            String msg = ResManager.loadKDString("“billID”不能为空；", "HpfsRollbackServiceHelper_2", "hr-hpfs-business");
            sb.append(msg);
        }
        if(HRObjectUtils.isEmpty(param.get("chgaction")) || (Long)param.get("chgaction") == 0){
            String msg = ResManager.loadKDString("“chgaction”不能为空；", "HpfsRollbackServiceHelper_3", "hr-hpfs-business");
            sb.append(msg);
        }
        if(HRStringUtils.isEmpty((String)param.get("billNo"))){
            String msg = ResManager.loadKDString("“billNo”不能为空；", "HpfsRollbackServiceHelper_5", "hr-hpfs-business");
            sb.append(msg);
        }
        return sb.toString();
    }


    public static Map<String, Object> buildRespon(Map<String, Object> respon, String checkParamMsg, String code) {
        // Writes code and msg into the given map and returns the same instance.
        respon.put("code", code);
        respon.put("msg", checkParamMsg);
        return respon;
    }

    public static Map<String, Object> invokeHbpmService(String appId, String serviceName, String methodName ,List<Map<String, Object>> paramsList) {
        LOG.info("==invokeHbpmService paramsList:{}==", paramsList);
        // A null or empty list skips the remote call and returns an empty map, so callers can log
        // the result without a null check.
        if(!CollectionUtils.isEmpty(paramsList)){
            return (Map<String, Object>) HRMServiceHelper.invokeHRMPService(appId, serviceName, methodName, new Object[]{paramsList});
        }
        return new HashMap<>(1);
    }


    /**
     * 按变动记录和事件查询主事务成功或失败的变动日志
     */
    public static DynamicObject[] queryLogByRecIdAndEventId(Set<Long> recIds, Set<Long> eventIds) {
        // Only logs with status MAIN_SUCCESS or FAIL are returned; both id sets go into separate
        // "in" conditions.
        Set<String> chgStatus = Sets.newHashSet(ChgLogStatusEnum.MAIN_SUCCESS.getFlag(),ChgLogStatusEnum.FAIL.getFlag());
        QFilter filter = new QFilter("chgrecord", "in",recIds)
                .and("event","in",eventIds)
                .and("transactionstatus","in",chgStatus);
        return RepositoryUtils.queryDynamicObjects("hpfs_chglog", "", filter);
    }

    public static void publishAction(DynamicObject[] chgRecords) {
        //发送消息中心
        if(null != chgRecords && chgRecords.length > 0 ){
            // For each record, an enabled hpfs_actionrelate row for its change action with msgtype
            // "2" is looked up; records without one send nothing.
            LOG.info("==start send message : params{}==", Arrays.toString(chgRecords));
            for(DynamicObject dy : chgRecords){
                long chgActionId = dy.getLong("chgaction.id");
                QFilter filter = new QFilter("chgaction","=",chgActionId)
                        .and("msgtype","=", "2")
                        .and(RepositoryUtils.isEnable());
                DynamicObject msgDy = RepositoryUtils.loadDynamicObject("hpfs_actionrelate", filter);
                if(msgDy != null){
                    String pubNo = msgDy.getString("msgpublish.number");
                    Long actionId = msgDy.getLong("msgpublish.action.id");
                    Map<String,Object> messageParams = new HashMap<>(16);
                    // The message id comes from generateMessageId. Title and description both come
                    // from getMsgTitle, which loads the person again on each call.
                    messageParams.put("msgNumber",String.valueOf(generateMessageId()));
                    messageParams.put("msgPubNo",pubNo);
                    messageParams.put("msgTitle",getMsgTitle(dy));
                    messageParams.put("msgDesc",getMsgTitle(dy));
                    messageParams.put("actionId",actionId);
                    messageParams.put("senderId",RequestContext.get().getCurrUserId());
                    messageParams.put("sendTime",new Date());
                    Map<String,Object> params = new HashMap<>();
                    params.put("affactionId",chgActionId);
                    params.put("recordId",dy.getLong("id"));
                    params.put("chgcategoryId",dy.getLong("chgcategory.id"));
                    LOG.info("==publish params :{}",params);
                    // The action, record and category ids go into a map serialized to Base64; the
                    // sender is the current user and the send time is now.
                    messageParams.put("params", SerializationUtils.serializeToBase64(params));
                    LOG.info("==start send message : messageParams {} ==", messageParams);
                    HRProducerServiceHelper.publishAction(messageParams);
                }
            }
        }
    }

    /**
     * 生成消息id
     * @return
     */
    private static long generateMessageId() {
        // Draws a new long id from the ORM id generator for hrcs_msgcenter.
        return ORM.create().genLongId("hrcs_msgcenter");
    }

    public static String getMsgTitle(DynamicObject record){
        // A null record gives an empty title.
        if(record == null){
            return "";
        }
        DynamicObjectCollection coll = record.getDynamicObjectCollection("entryentity");
        if(!CollectionUtils.isEmpty(coll)) {

            // The first hrpi_person entry row's idafter names the person. With no such row, or no
            // entries at all, the title is empty.
            Optional<DynamicObject> first = coll.stream().filter(row ->
                    HRStringUtils.equals("hrpi_person", row.getString("chgentity.number")))
                    .findFirst();
            if(first.isPresent()) {
                Long personId = first.get().getLong("idafter");
                QFilter idQFilter = new QFilter("id", "=", personId);
                DynamicObject personDy =  new HRBaseServiceHelper("hrpi_person").loadDynamicObject(idQFilter);
                String chgName = record.getString("chgaction.name");
                // If the person no longer exists, the title is the action name, the
                // HpfsRollbackServiceHelper_8 text and the bill number joined by "_". For example,
                // action "Transfer" and bill "B001" give "Transfer_<text>_B001". Otherwise it is
                // the person's name directly followed by the action name, then "_" and the same
                // text.
                if(null == personDy){
                    return String.join( "_",chgName, ResManager.loadKDString("撤回", "HpfsRollbackServiceHelper_8",  "hr-hpfs-business"), record.getString("billno"));
                }else {
                    return personDy.getString("name") + chgName + '_' + ResManager.loadKDString("撤回", "HpfsRollbackServiceHelper_8",  "hr-hpfs-business");
                }
            }
        }
        return "";
    }

}
