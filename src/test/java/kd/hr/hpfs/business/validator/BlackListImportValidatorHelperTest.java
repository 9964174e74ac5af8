/*
 * Tests BlackListImportValidatorHelper.validate, which receives import rows of the hpfs_blacklist
 * entity and writes messages for faulty rows into an ImportLog. setUp puts one blacklisted person
 * and one permission of user 1 limited to org 3101. row builds a row that passes those checks, and
 * each case changes only the fields it tests. validate groups the logged messages by row start
 * index, so a test can compare which rows failed and what each one says.
 */
package kd.hr.hpfs.business.validator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.hpfs.business.ChangeMessages;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;

class BlackListImportValidatorHelperTest {

    @BeforeEach
    void setUp() {
        ChangeMessages.reset();
        // The stored phone is the location code and the number joined by '-'. Row 6 gives the same
        // two parts in separate fields, and its expected message shows them joined in that form.
        ChangeMessages.put("hrpi_blacklist", 0L, "name", "王五", "phone", "+86-13800000005", "reasondetail", "旷工", "adminororg", 3101L);
        // User 1 is the current user of the request context. Rows of any org other than 3101 lack
        // permission unless allorg is granted, as in the second test.
        ChangeMessages.put("hrcs_userorgperm", 0L, "user", 1L, "app", "hpfs", "entity", "hpfs_blacklist", "permitem", "47150e89000000ac",
                "adminorg", 3101L);
    }

    /** An import row of a person of org 3101 with a valid ID card, changed by the given field values. */
    private static ImportBillData row(int index, Object... changes) {
        JSONObject data = new JSONObject().fluentPut("name", "李四").fluentPut("locationcode", "86")
                .fluentPut("phonecode", "13900000001")
                .fluentPut("maincardtype", new JSONObject().fluentPut("id", 1010L)).fluentPut("maincardnumber", "11010519491231002X")
                .fluentPut("adminororg", new JSONObject().fluentPut("id", 3101L).fluentPut("name", "研发部"));
        // Changes are name/value pairs that replace defaults, for example ("maincardnumber", "")
        // empties the card number. An odd count throws on the missing last value.
        for (int i = 0; i < changes.length; i += 2) {
            data.put((String) changes[i], changes[i + 1]);
        }
        return new ImportBillData("sheet", index, index, new JSONObject().fluentPut("hpfs_blacklist", data));
    }

    /** The messages written per row index, joined by "|". */
    private static Map<Integer, String> validate(ImportBillData... rows) {
        ImportLog log = new ImportLog();
        new BlackListImportValidatorHelper().validate(Arrays.asList(rows), log);
        Map<Integer, String> byRow = new TreeMap<>();
        // merge joins a second message for the same row with '|'. TreeMap keeps the row indexes in
        // ascending order, which the keySet string check relies on.
        log.getRowLogs().forEach(l -> byRow.merge(l.getStartIndex(), l.getMessage(), (a, b) -> a + "|" + b));
        return byRow;
    }

    @Test
    void eachFaultyRowGetsItsErrorAndACleanRowNone() {
        Map<Integer, String> errors = validate(row(1),
                row(2, "maincardnumber", ""),
                row(3, "maincardnumber", "110105194912310021"),
                row(4, "phonecode", "12345"),
                row(5, "adminororg", new JSONObject().fluentPut("id", 3102L).fluentPut("name", "销售部")),
                row(6, "name", "王五", "locationcode", "+86", "phonecode", "13800000005"));

        // Row 1 is missing from the keys: the unchanged default row gets no message.
        assertEquals("[2, 3, 4, 5, 6]", errors.keySet().toString());
        assertEquals("存在证件信息填写不完整的数据，请检查。", errors.get(2));
        assertEquals("身份证格式不正确。", errors.get(3));
        assertEquals("手机号码格式错误，请检查。", errors.get(4));
        // [^|]* rejects any '|', so this also asserts that the row got exactly one message.
        assertTrue(errors.get(5).matches("没有销售部的数据访问权限[^|]*"));
        assertTrue(errors.get(6).matches("王五（\\+86-13800000005）已经被加入黑名单[^|]*旷工[^|]*"));
    }

    @Test
    void aUserWithAllOrganisationsMayImportAnyOrganisation() {
        ChangeMessages.put("hrcs_userorgperm", 0L, "user", 1L, "app", "hpfs", "allorg", true);
        // The row changes only the org id, to 3102, and leaves out its name. allorg is expected to
        // lift the org check so that no row is logged.
        assertTrue(validate(row(1, "adminororg", new JSONObject().fluentPut("id", 3102L))).isEmpty());
    }
}
