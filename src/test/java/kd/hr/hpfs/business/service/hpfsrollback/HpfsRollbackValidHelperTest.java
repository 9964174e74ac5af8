/*
 * Tests the rollback check of HpfsRollbackValidHelper against the shared in-memory store that
 * ChangeMessages fills. rollbackValid is expected to mark each DTO with "1" (pass) or "0" (fail)
 * and a reason, and validParams to flag DTOs that lack required fields. A test builds its state
 * one step at a time, so each assertion holds only for the rows put before it. The helper valid()
 * always checks the transfer bill 9001 / TR-9001 of employee 2101 and assignment 2401.
 */
package kd.hr.hpfs.business.service.hpfsrollback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;
import kd.hr.hpfs.business.perchg.mq.HPFSChgRecordConsumer;
import kd.hr.hpfs.business.perchg.rollback.model.RollbackValidDto;

class HpfsRollbackValidHelperTest {

    @BeforeEach
    void setUp() {
        // Runs before every test so each test starts from the same store and no rows carry over
        // from an earlier test.
        ChangeMessages.reset();
    }

    /**
     * Returns an ArrayList rather than a fixed list, so validParamsReportsMissingFields can append
     * a second DTO to it. Action 1050 is also the action on the later transfer record, and ids
     * 2101 and 2401 are the idbefore values put on that record's entries.
     */
    private static List<RollbackValidDto> dtos(Long billId, String billNo) {
        RollbackValidDto dto = new RollbackValidDto();
        dto.setBillId(billId);
        dto.setChgaction(1050L);
        dto.setBillNo(billNo);
        dto.setEmployeeId(2101L);
        dto.setDepempId(2401L);
        List<RollbackValidDto> list = new ArrayList<>();
        list.add(dto);
        return list;
    }

    private static RollbackValidDto valid() {
        // One DTO goes in, so exactly one result is expected back.
        List<RollbackValidDto> result = HpfsRollbackValidHelper.rollbackValid(dtos(9001L, "TR-9001"));
        assertEquals(1, result.size());
        return result.get(0);
    }

    @Test
    void reportsWhetherTransferCanBeRolledBack() {
        ChangeMessages.applyTransfer(9001L);
        assertEquals("1", valid().getIsValid());
        // Cross rules on: the bill's own record crosses no rule, so it still passes.
        ChangeMessages.put("hpfs_devparamconfig", 0L, "businesskey", "hpfs_rollbackvalid_enable", "businessvalue", "true");
        assertEquals("1", valid().getIsValid());

        // A later transfer of the same assignment is submitted: the preset rule forbids the rollback.
        DynamicObject later = ChangeMessages.put("hpfs_chgrecord", 0L, "bill", 9003L, "billno", "TR-9003",
                "billsource", "hdm_transferbill", "chgaction", 1050L, "datastatus", "0");
        // Gives the later record one entry per entity, each with the id that the checked DTO
        // carries for that entity.
        for (String entity : new String[]{"hrpi_employee", "hrpi_depemp"}) {
            DynamicObject entry = later.getDynamicObjectCollection("entryentity").addNew();
            entry.set("chgentity", entity);
            entry.set("idbefore", "hrpi_employee".equals(entity) ? 2101L : 2401L);
        }
        // The row was returned by put before these entries were added, so it is saved again with
        // them.
        new HRBaseServiceHelper("hpfs_chgrecord").saveOne(later);
        RollbackValidDto crossed = valid();
        assertEquals("0", crossed.getIsValid());
        assertEquals("已存在事务变动交叉配置。", crossed.getIsValidMsg());
        // The failing result also names the bill it crossed, 9003, on the first item of its HR
        // list.
        assertEquals(9003L, crossed.getHrList().get(0).getCrossBillId());

        // The employee has a salary file: both reasons are given.
        ChangeMessages.put("swc_salaryfile", 0L, "employee", 2101L, "number", "SF01", "status", "A");
        // Both reasons go into one message separated by ';', the salary-file reason first.
        assertEquals("已存在薪酬相关档案。;已存在事务变动交叉配置。", valid().getIsValidMsg());
    }

    @Test
    void employeeRuleCountsOnlyThatEmployeesChanges() {
        // Rules check the whole employee; a hire may not be rolled back after a later transfer either.
        ChangeMessages.put("hpfs_rollbackvalid", 1050L, "orgrelvalidtype", "0");
        ChangeMessages.put("hpfs_rollbackvalid", 0L, "uncommittedtrans", 1010L, "committedtrans", 1050L,
                "orgrelvalidtype", "0", "crossstatus", "0", "crossresult", "1", "enable", "1");
        ChangeMessages.put("hpfs_devparamconfig", 0L, "businesskey", "hpfs_rollbackvalid_enable", "businessvalue", "true");
        ChangeMessages.applyTransfer(9001L);
        ChangeMessages.hireBill(9002L, "李四", "E0002");
        ChangeMessages.send(ChangeMessages.hireMessage(9002L));
        DynamicObject hire = new HRBaseServiceHelper("hpfs_chgrecord").queryOne("entryentity.chgentity,entryentity.idafter",
                new QFilter[]{new QFilter("bill", "=", 9002L)});
        // Maps each entry's change-entity number to its idafter, which gives the employee and
        // assignment ids that the hire created. Collectors.toMap throws if two entries share a
        // number.
        Map<String, Long> hired = hire.getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.toMap(e -> e.getString("chgentity.number"), e -> e.getLong("idafter")));
        // A later transfer of person 2001 is submitted.
        new HPFSChgRecordConsumer().onMessage("{\"operation\":\"1010\",\"billId\":\"9003\",\"actionId\":\"1050\","
                + "\"billSource\":\"hdm_transferbill\",\"billNo\":\"TR-9003\",\"bsed\":\"2025-04-01\",\"personId\":2001,"
                + "\"employeeId\":2101,\"depEmpId\":2401,\"appId\":\"hdm\"}", "m", false, new MessageAcker());

        // The hire is checked with the ids read back from its own record. It is expected to pass
        // even though transfer 9003 came later, while transfer 9001 of employee 2101 is expected
        // to fail.
        List<RollbackValidDto> hireDtos = dtos(9002L, "ON-9002");
        hireDtos.get(0).setChgaction(1010L);
        hireDtos.get(0).setEmployeeId(hired.get("hrpi_employee"));
        hireDtos.get(0).setDepempId(hired.get("hrpi_depemp"));
        assertEquals("1", HpfsRollbackValidHelper.rollbackValid(hireDtos).get(0).getIsValid());
        assertEquals("0", valid().getIsValid());
    }

    @Test
    void validParamsReportsMissingFields() {
        // Bill id 0 counts as missing, just as the null bill number does. Each missing field adds
        // its own part to the message, billID first.
        List<RollbackValidDto> list = dtos(0L, null);
        list.addAll(dtos(9001L, "TR-9001"));
        // The result is not used: the flag and message are written onto each DTO in the list.
        HpfsRollbackValidHelper.validParams(list);
        assertEquals("0", list.get(0).getIsValid());
        assertEquals("“billID”不能为空；“billNo”不能为空；", list.get(0).getIsValidMsg());
        assertEquals("1", list.get(1).getIsValid());
    }
}
