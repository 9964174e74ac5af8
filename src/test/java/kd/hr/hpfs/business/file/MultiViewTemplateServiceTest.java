/*
 * Tests the multi-view template service singleton against a FormView and a bare plugin. The
 * covered paths are: building the main panel tree from a saved info-group configuration limited by
 * permission rows; building and restyling a tab strip; attaching label clicks; picking a show
 * parameter by page type; and opening the head form and captions. config writes the configuration
 * and permission rows the service reads. controls flattens the returned control metadata into a
 * map by key so assertions can reach any nested control. setUp resets ChangeMessages state and
 * binds the plugin to the view before each test.
 */
package kd.hr.hpfs.business.file;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.ChangeMessages;

class MultiViewTemplateServiceTest {

    /**
     * One instance is shared by every test and by the static caption helper.
     */
    private static final MultiViewTemplateService SERVICE = MultiViewTemplateService.getInstance();

    /**
     * Two tab entries, r1 in group g1 and r2 in group g2. The same text feeds the tab strip
     * builder, the view's "tabentryparam" custom parameter, and the "tabentry" part of the page
     * cache "cnfjson" value.
     */
    private static final String TABS = "[{\"targetkey\":\"r1\",\"groupname\":\"g1\"},{\"targetkey\":\"r2\",\"groupname\":\"g2\"}]";

    private final FormView view = new FormView();

    /**
     * The anonymous subclass overrides nothing. It only serves as the view holder passed to the
     * service and as the click listener checked in the label test.
     */
    private final AbstractFormPlugin plugin = new AbstractFormPlugin() { };

    @BeforeEach
    void setUp() {
        ChangeMessages.reset();
        // Binding the view here ties each test's plugin to that test's own FormView.
        plugin.setView(view);
    }

    /** Saves a configuration of groups "pagenumber targetkey pagetype mappingformid" and tab r1; user 1 may see pa, pb, pd. */
    private static long config(String... groups) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_infogroupconfig");
        DynamicObject cnf = helper.generateEmptyDynamicObject();
        // The field order matches the space-separated words of each group string. For example, "pb
        // b 3 hrpi_person" gives pagenumber pb, targetkey b, pagetype 3 and mappingformid
        // hrpi_person.
        String[] fields = {"pagenumber", "targetkey", "pagetype", "mappingformid"};
        for (String group : groups) {
            DynamicObject entry = cnf.getDynamicObjectCollection("mainentry").addNew();
            for (int i = 0; i < fields.length; i++) {
                // A group string with fewer than four words throws ArrayIndexOutOfBoundsException
                // here.
                entry.set(fields[i], group.split(" ")[i]);
            }
        }
        // With no groups there is no tab entry either, so config() with no arguments saves an
        // empty configuration.
        if (groups.length > 0) {
            cnf.getDynamicObjectCollection("tabentry").addNew().set("targetkey", "r1");
        }
        helper.saveOne(cnf);
        HRBaseServiceHelper perm = new HRBaseServiceHelper("perm_userperm");
        // Permission rows exist for pa, pb and pd only, so pc is the one page user 1 lacks.
        for (String page : new String[]{"pa", "pb", "pd"}) {
            DynamicObject p = perm.generateEmptyDynamicObject();
            p.set("user", 1L);
            p.set("entity", page);
            p.set("permitem", "47150e89000000ac");
            perm.saveOne(p);
        }
        return cnf.getLong("id");
    }

    /** Every control of a metadata tree by key. */
    private static Map<String, Map<String, Object>> controls(Map<String, Object> ctl, Map<String, Map<String, Object>> out) {
        // Keys are unique in a map, so a later control with the same key replaces an earlier one.
        out.put((String) ctl.get("key"), ctl);
        List<Map<String, Object>> items = (List<Map<String, Object>>) ctl.get("items");
        if (items != null) {
            // Recurses depth-first through the "items" lists; a control with no items ends the
            // branch.
            items.forEach(i -> controls(i, out));
        }
        return out;
    }

    @Test
    void buildsThePanelTreeOfTheGroupsTheUserMaySee() {
        // Four groups with page types 1, 3, 2 and 2. The third group, pc, has no permission row.
        long cnfId = config("pa a 1 hspm_ermanfile", "pb b 3 hrpi_person", "pc c 2 hrpi_person", "pd d 2 hrpi_pernontsprop");
        Map<String, Map<String, Object>> tree = controls(SERVICE.createMainPanelAp(cnfId, "0").createControl(), new HashMap<>());

        // Expected per group: pa (type 1) is not collapsible, pb (type 3) is collapsible with a
        // column-direction child, and pd (type 2) is not collapsible.
        assertEquals(false, tree.get("targetkey_a").get("collapsible"));
        assertEquals(true, tree.get("entityadvconappb").get("collapsible"));
        assertEquals("column", tree.get("bchild").get("direction"));
        assertEquals(false, tree.get("entityadvconappd").get("collapsible"));
        // Neither of pc's controls appears, matching its missing permission row.
        assertTrue(!tree.containsKey("entityadvconappc") && !tree.containsKey("targetkey_c"));
        // The single tab entry r1 saved by config yields both the r1 control and its butapr1
        // control.
        assertTrue(tree.containsKey("targetkey_b") && tree.containsKey("butapr1") && tree.containsKey("r1"));

        // Both an empty configuration and an id with no saved row give null rather than a panel.
        assertNull(SERVICE.createMainPanelAp(config(), "0"));
        assertNull(SERVICE.createMainPanelAp(-1L, "0"));
    }

    @Test
    void tabClickHighlightsTheNewItemAndResetsTheOldOneAndLabelsGetTheClick() {
        Map<String, Map<String, Object>> strip = controls(SERVICE.createTabPageInfoPanelAp(
                SerializationUtils.fromJsonString(TABS, List.class)).createControl(), new HashMap<>());
        assertEquals(true, strip.get("r2").get("clickable"));
        // setSelectStyle reads the tab list from this custom parameter of the view.
        view.getFormShowParameter().setCustomParam("tabentryparam", TABS);

        SERVICE.setSelectStyle("r1", view);
        // "R2" in upper case still styles r2, so the key is matched without regard to case.
        // Selecting r2 after r1 highlights r2 and restores r1's plain colours.
        SERVICE.setSelectStyle("R2", view);
        Map<String, Map<String, Object>> sent = view.getControlMetadata();
        assertEquals("themeColor", sent.get("r2").get("foreColor"));
        assertEquals("themeColor|10", sent.get("itempanelapr2").get("backColor"));
        assertEquals("#333333", sent.get("r1").get("foreColor"));
        assertEquals("#ffffff", sent.get("itempanelapr1").get("backColor"));

        // Clearing the sent metadata shows what the next call alone sends.
        sent.clear();
        // Selecting the tab that is already selected sends no style change at all.
        SERVICE.setSelectStyle("R2", view);
        assertTrue(sent.isEmpty());

        OnGetControlArgs args = new OnGetControlArgs("R1");
        SERVICE.setLabelClick(args, view, plugin, "tabentry");
        // With no "cnfjson" in the page cache, the "R1" key is not resolved and no control is set.
        assertNull(args.getControl());

        // The cached configuration's tabentry list is what lets setLabelClick find r1.
        view.getPageCache().put("cnfjson", "{\"tabentry\":" + TABS + "}");
        SERVICE.setLabelClick(args, view, plugin, "tabentry");
        assertEquals("r1", args.getControl().getKey());
        // The control gets its key in lower case, and the plugin is its only click listener.
        assertEquals(Arrays.asList(plugin), args.getControl().getClickListeners());
    }

    @Test
    void opensSubFormsWithTheParentsParametersAndCaptions() {
        // Page type "1" gives a BaseShowParameter, "4" a ListShowParameter, and an unknown type
        // such as "9" gives null.
        assertInstanceOf(BaseShowParameter.class, SERVICE.showFormType("1"));
        assertInstanceOf(ListShowParameter.class, SERVICE.showFormType("4"));
        assertNull(SERVICE.showFormType("9"));

        // These two ids on the parent view must reach the head form's custom parameters.
        view.getFormShowParameter().setCustomParam("erfileid", 2601L);
        view.getFormShowParameter().setCustomParam("person", 2001L);
        FormShowParameter head = new FormShowParameter();
        // The head form is opened on the view itself, so it becomes the view's only shown form.
        SERVICE.showHeadFrom(head, SerializationUtils.fromJsonString(TABS, List.class), plugin, "headap", view);
        assertEquals(Arrays.asList(head), view.getShownForms());
        // Joins the form id, target key, show type and both copied ids into one string for a
        // single comparison.
        assertEquals("hspm_dynfilehead headap InContainer 2601 2001", head.getFormId() + " " + head.getOpenStyle().getTargetKey()
                + " " + head.getOpenStyle().getShowType() + " " + head.getCustomParam("erfileid") + " " + head.getCustomParam("person"));
        // The serialised tab list passed as "params" includes the second tab's key.
        assertTrue(((String) head.getCustomParam("params")).contains("r2"));

        FormShowParameter file = new FormShowParameter();
        // An empty string is passed where commonForm takes its third argument.
        SERVICE.commonForm(file, "hspm_ermanfile", "", ShowType.InContainer);
        SERVICE.setCommonCustomParam(file, view);
        // For the hspm_ermanfile form, the common parameters set hspm_erfilequery as the custom HR
        // entity number.
        assertEquals("hspm_erfilequery", file.getCustomParam("customHREntityNumber"));

        // The caption is the file type, then a dash, then the name. A non-null prefix replaces the
        // file type, and a null name leaves the file type alone.
        assertEquals("档案-张三", caption("张三", null));
        assertEquals("任职-张三", caption("张三", "任职"));
        assertEquals("档案", caption(null, null));
    }

    /**
     * Builds a parameter holding a name and the fixed file type, runs openFormPre with the given
     * prefix, and returns the caption it sets.
     */
    private static String caption(String name, String pre) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("name", name);
        fsp.setCustomParam("filetype", "档案");
        SERVICE.openFormPre(new PreOpenFormEventArgs(fsp), pre);
        return fsp.getCaption();
    }
}
