package kd.hr.hpfs.business.service.hpfsrollback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;
import kd.hr.hpfs.business.perchg.rollback.model.RollbackValidDto;

class HpfsRollbackValidHelperTest {

    @BeforeEach
    void setUp() {
        ChangeMessages.reset();
    }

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
        for (String entity : new String[]{"hrpi_employee", "hrpi_depemp"}) {
            DynamicObject entry = later.getDynamicObjectCollection("entryentity").addNew();
            entry.set("chgentity", entity);
            entry.set("idbefore", "hrpi_employee".equals(entity) ? 2101L : 2401L);
        }
        new HRBaseServiceHelper("hpfs_chgrecord").saveOne(later);
        RollbackValidDto crossed = valid();
        assertEquals("0", crossed.getIsValid());
        assertEquals("已存在事务变动交叉配置。", crossed.getIsValidMsg());
        assertEquals(9003L, crossed.getHrList().get(0).getCrossBillId());

        // The employee has a salary file: both reasons are given.
        ChangeMessages.put("swc_salaryfile", 0L, "employee", 2101L, "number", "SF01", "status", "A");
        assertEquals("已存在薪酬相关档案。;已存在事务变动交叉配置。", valid().getIsValidMsg());
    }

    @Test
    void validParamsReportsMissingFields() {
        List<RollbackValidDto> list = dtos(0L, null);
        list.addAll(dtos(9001L, "TR-9001"));
        HpfsRollbackValidHelper.validParams(list);
        assertEquals("0", list.get(0).getIsValid());
        assertEquals("“billID”不能为空；“billNo”不能为空；", list.get(0).getIsValidMsg());
        assertEquals("1", list.get(1).getIsValid());
    }
}
