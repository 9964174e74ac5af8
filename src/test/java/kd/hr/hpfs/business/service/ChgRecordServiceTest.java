/*
 * Checks the change-record service in three ways: the summary and detail of the record an applied
 * transfer writes, lookup of records by a person sign, and the count of people who flow out of
 * positions within a time range. Records come either from ChangeMessages.applyTransfer or, in the
 * count test, from rows saved directly. The reset before each test keeps ids and counts
 * independent between tests.
 */
package kd.hr.hpfs.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;

@SuppressWarnings("unchecked")
class ChgRecordServiceTest {

    private final ChgRecordService service = ChgRecordService.getInstance();

    @BeforeEach
    void setUp() {
        ChangeMessages.reset();
    }

    @Test
    void readsTheRecordOfAnAppliedTransfer() {
        ChangeMessages.applyTransfer(7001L);
        // The record id is generated, so it is found through bill 7001.
        long id = new HRBaseServiceHelper("hpfs_chgrecord").queryOne("id", new QFilter("bill", "=", 7001L)).getLong("id");
        Map<String, Object> summary = (Map<String, Object>) service.getChgInfoByRecordId(id).get("data");
        assertEquals("TR-7001", summary.get("billNo"));
        List<Map<String, Map<String, Object>>> rows = (List<Map<String, Map<String, Object>>>) summary.get("data");
        Map<String, Map<String, Object>> row = rows.get(0);
        // The summary holds one row keyed by entity. The department relation 2401, company
        // relation 2301 and employee 2101 appear by boid, and the department relation carries mode
        // "1".
        assertEquals(Arrays.asList(1, 2401L, "1", 2301L, 2101L), Arrays.asList(rows.size(), row.get("hrpi_depemp").get("boid"),
                row.get("hrpi_depemp").get("chgmode"), row.get("hrpi_cmpemp").get("boid"), row.get("hrpi_employee").get("boid")));
        Map<String, Object> person = row.get("hrpi_person");
        // The person entry also names its version id 20011 and carries mode "4", unlike the
        // relation entries.
        assertEquals(Arrays.asList(2001L, 20011L, "4"), Arrays.asList(person.get("boid"), person.get("vid"), person.get("chgmode")));
        Map<String, Object> detail = (Map<String, Object>) service.getChgInfoDetailByRecordId(id).get("data");
        // The detail lists one entry per changed entity. The position relation keeps id 2501 both
        // before and after with mode "1".
        Map<String, Object> post = ((List<Map<String, Object>>) detail.get("data")).stream()
                .filter(entry -> "hrpi_empposorgrel".equals(entry.get("entity"))).findFirst().get();
        assertEquals(Arrays.asList(2501L, 2501L, "1"), Arrays.asList(post.get("idbefore"), post.get("idafter"), post.get("chgmode")));
        // An unknown record id gives success false and a message rather than an exception.
        Map<String, Object> unknown = service.getChgInfoByRecordId(42L);
        assertEquals(Arrays.asList(Boolean.FALSE, "变动记录不存在。"), Arrays.asList(unknown.get("success"), unknown.get("message")));
    }

    @Test
    void findsRecordsByPersonSign() {
        ChangeMessages.applyTransfer(7001L);
        Map<String, Object> params = new HashMap<>();
        params.put("sign", "depEmpId");
        params.put("signList", Collections.singletonList(2401L));
        // Results are keyed by the sign value as text, so 2401L is found under "2401".
        List<Map<String, Object>> records = (List<Map<String, Object>>) ((Map<String, Object>) service.getChgRecord(params).get("data")).get("2401");
        Map<String, Object> record = records.get(0);
        // chgevent and personId are read through Number because the test does not fix their boxed
        // type.
        assertEquals(Arrays.asList("TR-7001", 1050L, 2001L, "1"), Arrays.asList(record.get("billNo"),
                ((Number) record.get("chgevent")).longValue(), ((Number) record.get("personId")).longValue(), record.get("status")));
        // A status filter of "4" excludes the record, whose status is "1", so the map is empty.
        params.put("status", Collections.singletonList("4"));
        assertEquals(Collections.emptyMap(), service.getChgRecord(params).get("data"));
        params.put("sign", "bill");
        // Sign "bill" is not an accepted sign and yields code "400" instead of data.
        assertEquals("400", service.getChgRecord(params).get("code"));
    }

    @Test
    void countsFlowOutsOfPositionsInATimeRange() {
        HRBaseServiceHelper posts = new HRBaseServiceHelper("hrpi_empposorgrel");
        DynamicObject post = posts.generateEmptyDynamicObject();
        // Relation 2502 on position 3201, with business status "2", is the relation that the
        // change record later flows out of.
        post.set("id", 2502L);
        post.set("position", 3201L);
        post.set("businessstatus", "2");
        post.set("createtime", Date.valueOf("2025-02-01"));
        posts.saveOne(post);
        HRBaseServiceHelper records = new HRBaseServiceHelper("hpfs_chgrecord");
        DynamicObject record = records.generateEmptyDynamicObject();
        // The record has data status "1", category 1050 and one entry with flowtype "2" from
        // relation 2502, and it is the only record that can be counted.
        record.set("datastatus", "1");
        record.set("effecttime", Date.valueOf("2025-03-01"));
        record.set("chgcategory", 1050L);
        DynamicObject entry = record.getDynamicObjectCollection("entryentity").addNew();
        entry.set("chgentity", "hrpi_empposorgrel");
        entry.set("idbefore", 2502L);
        entry.set("flowtype", "2");
        records.saveOne(record);
        // Each event pairs a chgevent with a list of categories. Changing only chgevent to 1010
        // drops the count to 0, so the event id is matched as well as the category.
        Map<String, Object> event = new HashMap<>();
        event.put("chgevent", 1050L);
        event.put("chgcategory", Collections.singletonList(1050L));
        Map<String, Object> params = new HashMap<>();
        params.put("startTime", Date.valueOf("2025-01-01"));
        params.put("endTime", Date.valueOf("2025-12-31"));
        params.put("positionId", Arrays.asList(3201L, 3202L));
        params.put("chgEventAndCategory", Collections.singletonList(event));
        // Counted once: position 3201 is in positionId, the category is listed under event 1050
        // and the effect time is inside the range.
        assertEquals(1, service.getFlowOutPersonCount(params).get("data"));
        event.put("chgevent", 1010L);
        assertEquals(0, service.getFlowOutPersonCount(params).get("data"));
        event.put("chgevent", 1050L);
        // The end is moved before the record's effect time, so the record drops out even though
        // the relation was created before the new end.
        params.put("endTime", Date.valueOf("2025-02-28"));
        assertEquals(0, service.getFlowOutPersonCount(params).get("data"));
    }
}
