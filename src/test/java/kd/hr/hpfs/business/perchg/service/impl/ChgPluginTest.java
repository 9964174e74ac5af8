/*
 * Tests the change plug-ins listed on guide base 1050, run while a transfer or hire goes through
 * ChangeMessages. addPlugin appends a plug-in row with an interrupt flag and an optional
 * parameter. pluginError and log read the first hpfs_chglog row, and recorded reads the entries of
 * the first change record; these work because each test resets state and then sends one message.
 * The cases are rehire renumbering, a hire that reuses an active employee's number, syncperson
 * with valid and unknown sync types, replacing a non-effective primary department assignment with
 * an effective one, cadre appointment relations switched on by the soecs_sysconfig row, and a
 * plug-in class that cannot be loaded. Where a plug-in fails, the transaction status shows whether
 * its isinterrupted flag stopped the change.
 */
package kd.hr.hpfs.business.perchg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;

/** The change plug-ins named on the guide base, run inside a change sent through the consumer. */
class ChgPluginTest {

    @BeforeEach
    void setUp() {
        ChangeMessages.reset();
    }

    private static DynamicObject[] rows(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).query("", filters);
    }

    /** Adds a plug-in row (with an optional parameter) to the transfer's guide base. */
    private static void addPlugin(long pluginId, boolean interrupted, String param, String value) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgguidebase");
        // Loads guide base 1050 and appends to its entry rows, so plug-ins added in one test stay
        // until the next reset.
        DynamicObject guide = helper.loadSingle(1050L);
        DynamicObject row = guide.getDynamicObjectCollection("entryentity").addNew();
        row.set("plugin", pluginId);
        row.set("isinterrupted", interrupted);
        if (param != null) {
            DynamicObject paramRow = row.getDynamicObjectCollection("subentryentity").addNew();
            paramRow.set("param", param);
            paramRow.set("value", value);
        }
        helper.saveOne(guide);
    }

    private static DynamicObject log() {
        // Takes the first log row, which is the only one when a single message follows a reset.
        return rows("hpfs_chglog")[0];
    }

    /** The error recorded on the log for a plug-in, "" on success, null if it did not run. */
    private static String pluginError(String number) {
        return log().getDynamicObjectCollection("pluginentry").stream()
                .filter(row -> number.equals(row.getString("plugin.number"))).map(row -> row.getString("error")).findFirst().orElse(null);
    }

    private static boolean recorded(String entity, long idBefore, String chgMode) {
        // Looks only at the first change record and matches entity, before-id and change mode
        // together.
        return rows("hpfs_chgrecord")[0].getDynamicObjectCollection("entryentity").stream().anyMatch(entry -> entity.equals(
                entry.getString("chgentity.id")) && entry.getLong("idbefore") == idBefore && chgMode.equals(entry.getString("chgmode")));
    }

    @Test
    void rehireRenumbersFormerEmployee() {
        // Status 77 with period 1020 is given to employee 2101, so the hire below meets that
        // employee's number E0001 under this status.
        HRBaseServiceHelper status = new HRBaseServiceHelper("hbss_laborrelstatus");
        DynamicObject quit = status.generateEmptyDynamicObject();
        quit.set("id", 77L);
        quit.set("labrelstatusprd", 1020L);
        status.saveOne(quit);
        ChangeMessages.put("hrpi_employee", 2101L, "laborrelstatus", 77L);
        // The new hire reuses number E0001.
        ChangeMessages.hireBill(8001L, "张三", "E0001");
        ChangeMessages.send(ChangeMessages.hireMessage(8001L));

        // saved before the licence step refuses the hire
        assertEquals("-1", log().getString("transactionstatus"));
        // Under status 77, the existing holder of E0001 gets the suffix "-R1" on its employee,
        // person and file numbers, for example E0001 to E0001-R1.
        assertEquals("E0001-R1", new HRBaseServiceHelper("hrpi_employee").loadSingle(2101L).getString("empnumber"));
        assertEquals("E0001-R1", new HRBaseServiceHelper("hrpi_person").loadSingle(2001L).getString("number"));
        assertEquals("E0001-R1", new HRBaseServiceHelper("hspm_ermanfile").loadSingle(2601L).getString("number"));
        // Renumbering leaves two non-current versions of employee 2101 and records employee 2101
        // and relation 2201 with mode 1.
        assertEquals(2, rows("hrpi_employee", new QFilter("boid", "=", 2101L), new QFilter("iscurrentversion", "=", false)).length);
        assertTrue(recorded("hrpi_employee", 2101L, "1") && recorded("hrpi_empentrel", 2201L, "1"));
        // The only current employee with E0001 is then the new hire, and both numberrepeat and
        // updateuser finish without error.
        assertEquals(1, rows("hrpi_employee", new QFilter("empnumber", "=", "E0001"), new QFilter("iscurrentversion", "=", true)).length);
        assertEquals("", pluginError("numberrepeat"));
        assertEquals("", pluginError("updateuser"));
    }

    @Test
    void hireWithNumberOfActiveEmployeeLeavesThatEmployeeAlone() {
        // Employee 2101 keeps its ordinary status here, so E0001 stays on the employee and on the
        // person.
        ChangeMessages.hireBill(8010L, "张三", "E0001");
        ChangeMessages.send(ChangeMessages.hireMessage(8010L));

        assertEquals("", pluginError("numberrepeat"));
        assertEquals("E0001", new HRBaseServiceHelper("hrpi_employee").loadSingle(2101L).getString("empnumber"));
        assertEquals("E0001", new HRBaseServiceHelper("hrpi_person").loadSingle(2001L).getString("number"));
    }

    @Test
    void syncPersonSyncsUserWithItsSyncType() {
        // Plug-in 6, not interrupting, gets syncType userupdate, and the person's system user is
        // saved with that sync type.
        addPlugin(6L, false, "syncType", "userupdate");
        ChangeMessages.applyTransfer(8002L);

        DynamicObject user = rows("hrpi_sysuser", new QFilter("person", "=", 2001L))[0];
        assertEquals("userupdate", user.getString("synctype"));
        assertEquals("", pluginError("syncperson"));
    }

    @Test
    void syncPersonFailureAnswerFailsPluginAndStopsChangeOnlyWhenInterrupting() {
        // An unknown sync type fails the plug-in, but the change still succeeds with status "1"
        // when the row does not interrupt.
        addPlugin(6L, false, "syncType", "nosuchtype");
        ChangeMessages.applyTransfer(8003L);
        assertTrue(pluginError("syncperson").contains("unknown sync type nosuchtype"));
        assertEquals("1", log().getString("transactionstatus"));

        // The reset clears the first pass's log so log() reads the second pass.
        ChangeMessages.reset();
        addPlugin(6L, true, "syncType", "nosuchtype");
        ChangeMessages.applyTransfer(8004L);
        assertTrue(pluginError("syncperson").contains("unknown sync type nosuchtype"));
        // An interrupting row turns the same plug-in failure into status "-1", with the error log
        // naming the failed sync.
        assertEquals("-1", log().getString("transactionstatus"));
        assertTrue(log().getString("errorlog").contains("syncPersonToSysUer fail"));
    }

    @Test
    void effectivePrimaryDepartmentAssignmentReplacesNotEffectiveOne() {
        // Marks 2401 with business status "0", then saves a copy as 2402 with status "1". This
        // leaves two primary assignments, of which only 2402 has status "1".
        ChangeMessages.put("hrpi_depemp", 2401L, "businessstatus", "0");
        HRBaseServiceHelper depemp = new HRBaseServiceHelper("hrpi_depemp");
        DynamicObject effective = depemp.loadSingle(2401L);
        effective.set("id", 2402L);
        effective.set("boid", 2402L);
        effective.set("sourcevid", 2402L);
        effective.set("businessstatus", "1");
        depemp.saveOne(effective);
        ChangeMessages.applyTransfer(8005L);

        // The transfer records 2402 with mode 4 and does not change 2401 with mode 1.
        assertTrue(recorded("hrpi_depemp", 2402L, "4"));
        assertFalse(recorded("hrpi_depemp", 2401L, "1"));
    }

    @Test
    void transferCadreBillVersionsAppointmentRelationOnlyWithSihcEnabled() {
        HRBaseServiceHelper relHelper = new HRBaseServiceHelper("hrpi_appointremoverel");
        DynamicObject rel = relHelper.generateEmptyDynamicObject();
        // Relation 2701 is its own business object and current version, linked to person 2001 and
        // assignment 2501.
        rel.set("id", 2701L);
        rel.set("boid", 2701L);
        rel.set("sourcevid", 2701L);
        rel.set("person", 2001L);
        rel.set("empposrel", 2501L);
        rel.set("iscurrentversion", true);
        rel.set("datastatus", "1");
        relHelper.saveOne(rel);
        ChangeMessages.transferBill(8006L);
        ChangeMessages.put("hdm_transferbill", 8006L, "appremoverel", 2701L);
        ChangeMessages.send(ChangeMessages.transferMessage(8006L));
        // Without the soecs_sysconfig row, the transfer naming 2701 leaves the relation table at a
        // single row.
        assertEquals(1, rows("hrpi_appointremoverel").length);

        ChangeMessages.reset();
        // The relation is saved again after the reset before the second transfer.
        relHelper.saveOne(rel);
        // This config row with value true enables relation versioning in the second transfer.
        ChangeMessages.put("soecs_sysconfig", 1L, "value", true);
        ChangeMessages.transferBill(8007L);
        ChangeMessages.put("hdm_transferbill", 8007L, "appremoverel", 2701L);
        ChangeMessages.send(ChangeMessages.transferMessage(8007L));
        // With the config on, the current relation takes the bill's effective date. The record
        // entry for 2701 ends at the current row's sourcevid.
        DynamicObject current = relHelper.loadSingle(2701L);
        assertEquals("2025-03-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(current.getDate("bsed")));
        assertEquals(current.getLong("sourcevid"), rows("hpfs_chgrecord")[0].getDynamicObjectCollection("entryentity").stream()
                .filter(entry -> entry.getLong("idbefore") == 2701L).findFirst().get().getLong("vidafter"));
    }

    @Test
    void transferCadreBillNamingRelationVersionRecordsItsBusinessObject() {
        HRBaseServiceHelper relHelper = new HRBaseServiceHelper("hrpi_appointremoverel");
        // Saves two rows of business object 2701: current row 2701 and row 27011, which is not
        // current. Both have sourcevid 27011.
        for (long id : new long[]{2701L, 27011L}) {
            DynamicObject rel = relHelper.generateEmptyDynamicObject();
            rel.set("id", id);
            rel.set("boid", 2701L);
            rel.set("sourcevid", 27011L);
            rel.set("person", 2001L);
            rel.set("empposrel", 2501L);
            rel.set("iscurrentversion", id == 2701L);
            rel.set("datastatus", "1");
            relHelper.saveOne(rel);
        }
        ChangeMessages.put("soecs_sysconfig", 1L, "value", true);
        ChangeMessages.transferBill(8011L);
        // The bill names version 27011 rather than the business object id.
        ChangeMessages.put("hdm_transferbill", 8011L, "appremoverel", 27011L);
        ChangeMessages.send(ChangeMessages.transferMessage(8011L));

        DynamicObject entry = rows("hpfs_chgrecord")[0].getDynamicObjectCollection("entryentity").stream()
                .filter(row -> "hrpi_appointremoverel".equals(row.getString("chgentity.id"))).findFirst().get();
        // The recorded before-id is still 2701, the business object, and the after-version is the
        // current row's sourcevid.
        assertEquals(2701L, entry.getLong("idbefore"));
        assertEquals(relHelper.loadSingle(2701L).getLong("sourcevid"), entry.getLong("vidafter"));
    }

    @Test
    void hireCadreBillAddsAppointmentRelation() {
        ChangeMessages.put("soecs_sysconfig", 1L, "value", true);
        ChangeMessages.hireBill(8008L, "李四", "E0002");
        // Marks hire bill 8008 as a cadre bill with view type "1", alongside the config row
        // enabling relations.
        ChangeMessages.put("hom_onbrdbill", 8008L, "iscadre", true);
        ChangeMessages.put("hom_onbrdbill", 8008L, "viewtype", "1");
        ChangeMessages.send(ChangeMessages.hireMessage(8008L));

        // The hire creates a current appointment relation for the new person. It points to an
        // assignment in organisation 3101 and position version 3201, is marked primary, and
        // homcadre reports no error.
        DynamicObject rel = rows("hrpi_appointremoverel", new QFilter("iscurrentversion", "=", true))[0];
        DynamicObject empPos = rows("hrpi_empposorgrel", new QFilter("id", "=", rel.getLong("empposrel.id")))[0];
        assertEquals(3101L, empPos.getLong("adminorg.id"));
        assertTrue(rel.getLong("person.id") > 0L && rel.getLong("person.id") == empPos.getLong("person.id"));
        assertEquals(3201L, rel.getLong("positionvid.id"));
        assertEquals("1", rel.getString("isprimappoint"));
        assertEquals("", pluginError("homcadre"));
    }

    @Test
    void unloadablePluginClassIsRecordedAndStopsChangeOnlyWhenInterrupting() {
        // Runs the same case once without and once with the interrupt flag, resetting state on
        // each pass.
        for (boolean interrupted : new boolean[]{false, true}) {
            ChangeMessages.reset();
            HRBaseServiceHelper plugins = new HRBaseServiceHelper("hpfs_chgplugin");
            DynamicObject plugin = plugins.generateEmptyDynamicObject();
            plugin.set("id", 7L);
            plugin.set("number", "missing");
            plugin.set("occasion", "2");
            // The class path names a class that does not exist, so loading the plug-in fails.
            plugin.set("pluginpath", "kd.hr.hpfs.business.NoSuchPlugin");
            plugins.saveOne(plugin);
            addPlugin(7L, interrupted, null, null);
            ChangeMessages.applyTransfer(8009L);

            // The load error names the missing class. When interrupting, the log is "-1" and 2401
            // stays at 3101; otherwise the log is "1" and 2401 moves to 3102.
            assertTrue(pluginError("missing").contains("NoSuchPlugin"));
            assertEquals(interrupted ? "-1" : "1", log().getString("transactionstatus"));
            assertEquals(interrupted ? 3101L : 3102L, new HRBaseServiceHelper("hrpi_depemp").loadSingle(2401L).getLong("adminorg.id"));
        }
    }
}
