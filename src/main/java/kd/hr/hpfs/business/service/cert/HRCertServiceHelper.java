/*
 * Turns personnel change events into writes on per-person license records. An event id in
 * LICENSE_IN records a license for the person involved, and one in LICENSE_OUT deletes the old
 * person's record; an id in both sets runs both steps in that order. licenseExcute works from a
 * PerChgBizInfo and the parse results, while licenseExcuteNew works from a parameter map and
 * reports failure in its result instead of throwing. rollbackLicenseExcute reverses either
 * direction, and updateLicenseDetailSign rebuilds the signs on existing detail rows. Each public
 * method runs the call-stack check in HRLicenseRecordManager before touching any record.
 */
package kd.hr.hpfs.business.service.cert;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.repository.RepositoryUtils;
import kd.hr.hpfs.business.domain.repository.hrpi.PersonRepository;
import kd.hr.hpfs.business.domain.repository.license.LicenseRepository;
import kd.hr.hpfs.business.perchg.executor.util.PerChgUtils;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public final class HRCertServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRCertServiceHelper.class);

    /**
     * 1150 is in both sets, so that event records a license and then, unless the original person
     * is reused, deletes the old person's record.
     */
    public static final Set<Long> LICENSE_IN = Sets.newHashSet(1010L, 1060L, 1150L);
    public static final Set<Long> LICENSE_OUT = Sets.newHashSet(1070L, 1080L, 1150L);

    /**
     * Caller classes accepted by the stack check at the start of each public method here; at least
     * one must appear among the top stack frames or a KDBizException stops the call.
     */
    private static final Set<String> ALLOWEDCLASSNAMESET = Sets.newHashSet(
            "kd.hr.hpfs.business.perchg.executor.ExecutorService",
            "kd.hr.hpfs.mservice.HPFSLicenseService",
            "kd.hr.hpfs.mservice.HPFSRollbackService");
    /**
     * Fields read from hspm_ermanfile rows when a rollback records licenses again.
     */
    private static final String SELPROP = "id, number, person.id";

    private HRCertServiceHelper() {
    }

    /**
     * 根据变动事件记录或删除人员许可
     */
    public static void licenseExcute(PerChgBizInfo bizInfo, List<ParserResult> parserResults,
                                     Map<String, List<DynamicObject>> sourceData) {
        LOGGER.info(" cert license {}", bizInfo);

        // Runs before any record is read or written, so a call from an unlisted path fails without
        // side effects.
        HRLicenseRecordManager.isAllowedClassName(ALLOWEDCLASSNAMESET);
        // license 入
        if (LICENSE_IN.contains(bizInfo.getChgEventId())) {
            Long personId;
            // 沿用原人员时，仅在原人员尚无许可记录时补记许可
            if (PerChgUtils.skipCreateNewPerson(bizInfo)) {
                DynamicObject personLicense = HRLicenseRecordManager.getPersonLicense(bizInfo.getOldPersonId());
                // 0 means the reused person is already licensed and makes the check below skip
                // recording. E.g. old person 5001 with no record gets personId 5001; with a record
                // it gets 0, so no second record is written.
                personId = Objects.isNull(personLicense) ? bizInfo.getOldPersonId() : 0;
            } else {
                personId = bizInfo.getNewPersonId();
            }

            if (Objects.nonNull(personId) && personId > 0) {
                // 沿用原人员时按原人员id查询，否则从解析结果中取人员信息
                DynamicObject personDy = PerChgUtils.skipCreateNewPerson(bizInfo) ? getPersonDyByPersonId(bizInfo.getOldPersonId()) : getPersonDyFromParseResult(parserResults);
                // The number comes from the reused person's hrpi_person row, or else from the
                // hisDy of an hrpi_person parse result; with neither it stays empty and nothing is
                // recorded.
                String number = personDy == null ? "" : personDy.getString("number");
                if (!HRStringUtils.isEmpty(number) && personId > 0) {
                    // 记录许可
                    HRLicenseRecordManager.addLicenseRecord(personId, number);
                }
            }
        }

        // license 出
        if (LICENSE_OUT.contains(bizInfo.getChgEventId())) {
            // 事件1150沿用原人员时不删除许可
            if (bizInfo.getChgEventId() == 1150L && PerChgUtils.skipCreateNewPerson(bizInfo)) {
                LOGGER.info("skip license out");
                // Returning here keeps the reused person's license, which the license-in step
                // above may just have recorded for this same event.
                return;
            }
            Long personId = bizInfo.getOldPersonId();
            // Only positive ids reach the delete, and delLicenseRecord returns 0 when no
            // hrpi_person row exists for the id.
            if (personId > 0) {
                HRLicenseRecordManager.delLicenseRecord(personId);
            }
        }

    }

    /**
     * 根据参数中的变动事件记录或删除人员许可，返回执行结果
     */
    public static Map<String, Object> licenseExcuteNew(Map<String, Object> params) {
        LOGGER.info("==licenseExcuteNew.params:{}===", params);
        // The result starts as success with an empty msg. Any exception below sets success to
        // false and puts the stack trace in msg instead of propagating, including a
        // ClassCastException when a parameter has an unexpected type.
        Map<String, Object> res = new HashMap<>(4);
        res.put("success", true);
        res.put("msg", "");
        try {
            LOGGER.info(" cert license {}", params);
            HRLicenseRecordManager.isAllowedClassName(ALLOWEDCLASSNAMESET);
            // Expected keys are number, chgeventId, oldEmpId, oldPersonId and newPersonId; a null
            // chgeventId is in neither event set, so nothing happens.
            String number = (String) params.get("number");
            Long chgeventId = (Long) params.get("chgeventId");
            Long oldEmpId = (Long) params.get("oldEmpId");
            Long oldPersonId = (Long) params.get("oldPersonId");
            Long newPersonId = (Long) params.get("newPersonId");
            // license 入
            if (LICENSE_IN.contains(chgeventId)) {
                Long personId;
                // 沿用原人员时，仅在原人员尚无许可记录时补记许可
                if (PerChgUtils.skipCreateNewPerson(chgeventId, oldEmpId)) {
                    DynamicObject personLicense = HRLicenseRecordManager
                            .getPersonLicense(oldPersonId);
                    personId = Objects.isNull(personLicense) ? oldPersonId : 0;
                } else {
                    personId = newPersonId;
                }

                if (Objects.nonNull(personId) && personId > 0) {
                    DynamicObject personDy =
                            PerChgUtils.skipCreateNewPerson(chgeventId, oldEmpId) ? getPersonDyByPersonId(oldPersonId) : null;
                    String emNumber = personDy == null ? "" : personDy.getString("number");
                    // The record is signed with the number passed in params, so it is written
                    // whenever that value is non-empty and personId is positive.
                    if (!HRStringUtils.isEmpty(number) && personId > 0) {
                        // 记录许可
                        HRLicenseRecordManager.addLicenseRecord(personId, number);
                    }
                }
            }

            // license 出
            if (LICENSE_OUT.contains(chgeventId)) {
                // 事件1150沿用原人员时不删除许可
                if (chgeventId == 1150L
                        && PerChgUtils.skipCreateNewPerson(chgeventId, oldEmpId)) {
                    LOGGER.info("skip license out");
                    // This early return still reports success.
                    return res;
                }
                if (oldPersonId > 0) {
                    HRLicenseRecordManager.delLicenseRecord(oldPersonId);
                }
            }

        } catch (Exception exp) {
            LOGGER.error("==licenseExcute exp==", exp);
            res.put("success", false);
            res.put("msg", ExceptionUtils.getStackTrace(exp));
        }
        return res;
    }

    /**
     * Returns the first row the query yields for the id, or null when it yields none.
     */
    private static DynamicObject getPersonDyByPersonId(Long personId) {
        DynamicObject[] personArr = PersonRepository.queryByPersonId(Collections.singletonList(personId));
        return Objects.isNull(personArr) || personArr.length == 0 ? null : personArr[0];
    }

    /**
     * 将解析的结果中的hrpi_person相关信息过滤出来
     */
    private static DynamicObject getPersonDyFromParseResult(List<ParserResult> parserResults) {

        // Picks any parse result whose entityName is hrpi_person and returns its hisDy object, or
        // null when the list holds no such result.
        return parserResults.stream()
                .filter(row -> HRStringUtils
                        .equals((String) row.getParserParam().get("entityName"), "hrpi_person"))
                .map(row -> (DynamicObject) row.getParserParam().get("hisDy"))
                .findAny()
                .orElse(null);
    }

    /**
     * Reverses license changes for the persons keyed in personMap. An event in LICENSE_IN has
     * those records deleted, and one in LICENSE_OUT has records written again; for 1150 both run,
     * with the delete first.
     */
    public static void rollbackLicenseExcute(Map<Long, DynamicObject> personMap, long eventId) {
        // An empty map returns before the stack check and the log line.
        if (CollectionUtils.isEmpty(personMap)) {
            return;
        }
        LOGGER.info("== rollbackLicenseExcute personMap：{} eventId：{}", personMap, eventId);
        HRLicenseRecordManager.isAllowedClassName(ALLOWEDCLASSNAMESET);
        if (LICENSE_IN.contains(eventId)) {
            personMap.forEach(
                    (personId, dy) -> HRLicenseRecordManager.delLicenseRecord(personId)
            );
        }
        if (LICENSE_OUT.contains(eventId)) {
            // The map keys are used as hspm_ermanfile ids. Each row supplies the person id and
            // number that the new sign is built from, and rows without a number or with a
            // non-positive person id are skipped.
            DynamicObject[] ermanFiles = RepositoryUtils
                    .queryByIds("hspm_ermanfile", SELPROP, personMap.keySet());
            for (DynamicObject dy : ermanFiles) {
                String number = dy.getString("number");
                long personId = dy.getLong("person.id");
                if (!HRStringUtils.isEmpty(number) && personId > 0) {
                    // 记录许可
                    HRLicenseRecordManager.addLicenseRecord(personId, number);
                }
            }
        }
    }

    /**
     * Rebuilds the sign on existing hpfs_licensedetail rows from each person's current hrpi_person
     * number, stamps modifytime and modifier, and saves all rows in one update.
     */
    public static void updateLicenseDetailSign(DynamicObject[] details) {
        HRLicenseRecordManager.isAllowedClassName(ALLOWEDCLASSNAMESET);
        // 批量获取人员信息
        Set<Long> personIds = Sets.newHashSetWithExpectedSize(details.length);
        for (int i = 0; i < details.length; i++) {
            DynamicObject item = details[i];
            personIds.add((Long) item.get("person"));
        }
        // One batch query covers all distinct person ids instead of one query per row.
        DynamicObject[] persons = PersonRepository.queryByPersonId(personIds);
        // If the query returns the same id twice, the first number is kept instead of toMap
        // throwing IllegalStateException.
        Map<Long, String> map = Arrays.stream(persons).collect(
                Collectors.toMap(person -> (Long) person.get("id"),
                        person -> person.getString("number"),
                        (v1, v2) -> v1));
        for (int k = 0; k < details.length; k++) {
            DynamicObject tmpPerson = details[k];
            Long personId = (Long) tmpPerson.get("person");
            String number = map.get(personId);
            // Rows whose person has no number or no hrpi_person row keep their old sign and audit
            // fields, yet are still passed to the update below.
            if (!StringUtils.isBlank(number)) {
                tmpPerson.set("sign", HRLicenseRecordManager.getLicenseSign(personId, number));
                tmpPerson.set("modifytime", new Date());
                tmpPerson.set("modifier", RequestContext.get().getCurrUserId());
            }
        }

        // 修改人员许可
        LicenseRepository.update(details);
    }
}
