/*
 * Carries out two side effects of a change to a person's position. doChangePositionByDarkPosition
 * scans parser results for hrpi_empposorgrel rows whose position is dark. It sends the positions
 * to be enabled and those to be disabled to the hbpm standard position service in two batches.
 * doChangePersonRelation branches on the operation type to build new or invalidated person-role
 * rows and returns them keyed by entity. That method does not save the rows; the caller saves
 * them. The class holds no per-call state and is reached through getInstance.
 */
package kd.hr.hpfs.business.service.relatiolservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.repository.RepositoryUtils;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.common.model.ChangeModel;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * 任职关系变动：暗岗的启用与停用、人员角色关系的新增与失效
 */
public class ChangePersonRelService {

    private static final Log LOGGER = LogFactory.getLog(ChangePersonRelService.class);

    /**
     * The one shared instance returned by getInstance.
     */
    private static final ChangePersonRelService CHANGE_PERSON_REL_SERVICE = new ChangePersonRelService();

    private static final String PAGE_EMPPOSORGREL = "hrpi_empposorgrel";

    private static final String PAGE_PERSONROLEREL = "hrpi_personrolerel";

    /**
     * Used both to create empty role-relation rows and to load the current ones.
     */
    private static final HRBaseServiceHelper PERSON_ROLE_REL_HELPER = new HRBaseServiceHelper(PAGE_PERSONROLEREL);

    /**
     * 任职类型为"0"、"2"的任职岗位为暗岗
     */
    private static final List<String> DARK_POSITION_TYPES = Arrays.asList("0", "2");

    /**
     * Any other operation type, including null, takes the invalidation branch.
     */
    private static final String OPERATION_ADD = "1";

    public static ChangePersonRelService getInstance() {
        return CHANGE_PERSON_REL_SERVICE;
    }

    /**
     * 按暗岗处理岗位：新增的任职（boid为0）启用其暗岗，失效的任职（业务状态"2"）停用其暗岗。
     * 撤回时（HpfsRollbackServiceHelper#rollbackPosition）做反向处理
     */
    public void doChangePositionByDarkPosition(List<ParserResult> parserResults) {
        List<Map<String, Object>> enableList = new ArrayList<>(4);
        List<Map<String, Object>> disableList = new ArrayList<>(4);
        for (ParserResult parserResult : parserResults) {
            // Results for other entities are skipped. Each remaining result's parserParam must
            // hold the record under "hisDy".
            if (!HRStringUtils.equals((String) parserResult.getParserParam().get("entityName"), PAGE_EMPPOSORGREL)) {
                continue;
            }
            DynamicObject empPosRel = (DynamicObject) parserResult.getParserParam().get("hisDy");
            long positionId = empPosRel.getLong("position.id");
            // Records with no position, or whose position type is not dark, are skipped.
            if (positionId == 0L || !DARK_POSITION_TYPES.contains(empPosRel.getString("apositiontype"))) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(2);
            param.put("position", positionId);
            // Status "2" is checked first, so a new record (boid 0) already marked invalid is
            // disabled, not enabled. A record with a nonzero boid and another status joins neither
            // list.
            if (HRStringUtils.equals(empPosRel.getString("businessstatus"), "2")) {
                disableList.add(param);
            } else if (empPosRel.getLong("boid") == 0L) {
                enableList.add(param);
            }
        }
        // Enabling is sent before disabling, and each call is skipped when its list is empty.
        invokeDarkPosition("enableDarkPosition", enableList);
        invokeDarkPosition("disableDarkPosition", disableList);
    }

    private void invokeDarkPosition(String methodName, List<Map<String, Object>> params) {
        if (params.isEmpty()) {
            return;
        }
        // The whole list goes as one argument, and the result is only logged, not checked.
        Object result = HRMServiceHelper.invokeHRMPService("hbpm", "IStandardPositionService", methodName, new Object[]{params});
        LOGGER.info("ChangePersonRelService#{} params:{}, result:{}", methodName, params, result);
    }

    /**
     * 人员角色关系变动：新增时为任职的人员（指定了负责人员时为这些人员）生成新的角色关系；
     * 失效时为该任职经历下当前有效的角色关系生成业务状态为失效的新版本
     *
     * @return 实体编码 -> 待保存的角色关系数据
     */
    public Map<String, DynamicObjectCollection> doChangePersonRelation(ChangeModel changeModel) {
        DynamicObject empPosRel = changeModel.getEmpPosRel();
        long depEmpId = empPosRel.getLong("depemp.id");
        // Without a depemp there is nothing to link the role relations to, so an immutable empty
        // map is returned.
        if (depEmpId == 0L) {
            LOGGER.warn("ChangePersonRelService#doChangePersonRelation depemp is empty, empposorgrel:{}", empPosRel.getLong("id"));
            return Collections.emptyMap();
        }
        // The collection takes its type from a fresh role-relation object, so the rows added later
        // match it.
        DynamicObjectCollection personRoleRels = new DynamicObjectCollection(PERSON_ROLE_REL_HELPER.generateEmptyDynamicObject()
                .getDynamicObjectType());
        if (HRStringUtils.equals(changeModel.getOperationType(), OPERATION_ADD)) {
            addPersonRoleRels(changeModel, depEmpId, personRoleRels);
        } else {
            invalidPersonRoleRels(empPosRel, depEmpId, personRoleRels);
        }
        // An empty map is returned, not an entry with an empty collection, so callers can test the
        // map alone.
        if (personRoleRels.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, DynamicObjectCollection> result = new HashMap<>(1);
        result.put(PAGE_PERSONROLEREL, personRoleRels);
        return result;
    }

    private void addPersonRoleRels(ChangeModel changeModel, long depEmpId, DynamicObjectCollection personRoleRels) {
        DynamicObject workRole = changeModel.getWorkRole();
        DynamicObject empPosRel = changeModel.getEmpPosRel();
        // Explicit person ids take precedence; otherwise one row is built for the position's own
        // person. E.g. ids [5, 6] give two rows, and an empty list gives one.
        List<Long> personIds = changeModel.getPersonIds().isEmpty()
                ? Collections.singletonList(empPosRel.getLong("person.id")) : changeModel.getPersonIds();
        for (Long personId : personIds) {
            DynamicObject personRoleRel = PERSON_ROLE_REL_HELPER.generateEmptyDynamicObject();
            // A boid of 0 marks a new business object, matching the boid == 0 test used for new
            // positions above.
            personRoleRel.set("boid", 0L);
            personRoleRel.set("person", personId);
            personRoleRel.set("depemp", depEmpId);
            personRoleRel.set("role", workRole.getLong("id"));
            personRoleRel.set("iscurrentversion", Boolean.TRUE);
            personRoleRel.set("datastatus", "1");
            personRoleRel.set("initstatus", "2");
            personRoleRel.set("businessstatus", "1");
            // Valid from the position's start date up to the platform's maximum end date.
            personRoleRel.set("bsed", empPosRel.getDate("startdate"));
            personRoleRel.set("bsled", HRBaseUtils.getMaxEndDate());
            personRoleRels.add(personRoleRel);
        }
    }

    private void invalidPersonRoleRels(DynamicObject empPosRel, long depEmpId, DynamicObjectCollection personRoleRels) {
        // Loads every current, effective, status-filtered relation of this depemp, whatever its
        // role, so all of them are invalidated.
        DynamicObject[] currentRels = PERSON_ROLE_REL_HELPER.loadDynamicObjectArray(new QFilter[]{
                new QFilter("depemp", "=", depEmpId), RepositoryUtils.isCurrentVersion(),
                RepositoryUtils.isDataStatus(), QFilterUtil.getStatusFilters()});
        // 失效日期：任职失效的系统结束日期，没有时取结束日期
        Date invalidDate = empPosRel.getDate("sysenddate") != null ? empPosRel.getDate("sysenddate") : empPosRel.getDate("enddate");
        for (DynamicObject currentRel : currentRels) {
            DynamicObject personRoleRel = PERSON_ROLE_REL_HELPER.generateEmptyDynamicObject();
            // All fields are copied first, then boid, status and start date are overridden, so the
            // new version refers to the same business object.
            HRDynamicObjectUtils.copy(currentRel, personRoleRel);
            personRoleRel.set("boid", currentRel.getLong("boid"));
            personRoleRel.set("businessstatus", "2");
            personRoleRel.set("bsed", invalidDate);
            personRoleRels.add(personRoleRel);
        }
    }
}
