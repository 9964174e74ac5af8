/*
 * Builds dynamic layout metadata for a multi-view file page and helps that page respond to clicks
 * on it. createMainPanelAp fetches an info-group config from the hspm service. It nests a left
 * column, with one container per "mainentry" item the user may read, and a right column, with one
 * link button per "tabentry" item, inside a global row panel. The keys generated here
 * ("targetkey_" + targetkey, "itempanelap" + targetkey, and the bare targetkey) are the keys that
 * setSelectStyle, setLabelEvent and commonForm later address. Selection state lives in the page
 * cache under "lastlab", and single-row lookups are memoised in the hspm app cache.
 */
package kd.hr.hpfs.business.file;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.control.HRAdvConAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;

/***
 * 多视图模板复合布局
 */
@Deprecated
public class MultiViewTemplateService {
    // 多视图模板复合布局服务
    private static final MultiViewTemplateService multiViewTemplateService = new MultiViewTemplateService();
    /**
     * Prefix joined with an entity number to form a per-entity key in the hspm app cache.
     * isSingleRowTpl stores both true and false under it, so a negative result also skips the
     * metadata lookup on later calls.
     */
    private static final String SINGLEROW_CACHEKEY = "SINGLEROW_CACHEKEY:";
    // 单行实体
    private static final String HRPI_SINGLEROWTPL_ID = "15AY49FHMMO6";
    // 非时态单据
    private static final String HRPI_NONTIMEHISSINGLETPL_ID = "21ZNULG+9Q7D";
    // 时态单据
    private static final String HRPI_TIMEHISTPL_ID = "21YR3KJ5/NUQ";

    /**
     * Eager singleton built in a static final field. The class keeps no per-instance state in its
     * fields, so every caller can share this one object.
     */
    public static MultiViewTemplateService getInstance() {
        return multiViewTemplateService;
    }

    /**
     * Config map key whose value is the form id of the entity behind a page entry; isSingleRowTpl
     * and the "hspm_ermanfile" check read it.
     */
    private static final String MAPPING_FORMID = "mappingFormid";
    /**
     * Used both as the app for the remote service call and as the app scope in the read-permission
     * check of buildMulEntityPanel.
     */
    private static final String APP_ID = "hspm";

    private static final Log logger = LogFactory.getLog(MultiViewTemplateService.class);

    /**
     * 创建主要布局面板
     */
    public FlexPanelAp createMainPanelAp(Long cnfId, String preView) {
        // 调用hspm获取模板配置信息
        Map<String, Object> infoGroupConfig = (Map<String, Object>) HRMServiceHelper.invokeHRService(APP_ID, "IHSPMService", "getInfoGroupConfig", new Object[]{cnfId, preView});
        // A null or empty config yields a null layout instead of an empty panel, so callers must
        // handle null.
        if (infoGroupConfig == null || infoGroupConfig.size() == 0) {
            return null;
        }
        // Outer row that does not grow; the content panel below is its only child.
        FlexPanelAp dynGlobalPanel = new HRFlexPanelAp.Builder("dynglobalpanel")
                .setWrap(false).setDirection("row").setGrow(0).setShrink(1).setAlignItems("stretch").build();
        // Content row grows into the outer panel, with a fixed 1000px height. The left column is
        // added before the right one, so it renders first in the row.
        FlexPanelAp contentPanel = new HRFlexPanelAp.Builder("contentapdy").setWrap(false).setMarginLeft("10px").setMarginTop("10px")
                .setBackColor("#ffffff").setDirection("row").setGrow(1).setShrink(1).setHeight("1000px").setAlignItems("stretch").build();
        // 创建左侧布局		初始化界面布局构建
        contentPanel.getItems().add(buildLeftPanelAp(infoGroupConfig));
        // 创建右侧布局		关联信息
        contentPanel.getItems().add(buildRightPanelAp(infoGroupConfig));
        dynGlobalPanel.getItems().add(contentPanel);
        return dynGlobalPanel;
    }

    /**
     * 创建右侧布局
     */
    public FlexPanelAp buildRightPanelAp(Map<String, Object> infoGroupConfig) {
        // Fixed 300px column that neither grows nor shrinks, so a wide left area cannot squeeze
        // the link list.
        FlexPanelAp rightPanelAp = new HRFlexPanelAp.Builder("rightpanelap").setWidth("300px").setHeight("100%")
                .setBackColor("#ffffff").setGrow(0).setShrink(0).setMarginLeft("10px")
                .setWrap(false).setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start").build();
        Style rightPanelStyle = new Style();
        Border rightPanelBorder = new Border();
        // Border values are strings of width, style and colour joined by underscores; here a 10px
        // left border in E2E7EF separates this column from the left area.
        String rightPanelBorderStyle = "10px" + "_" + "solid" + "_" + "#" + "E2E7EF";
        rightPanelBorder.setLeft(rightPanelBorderStyle);
        rightPanelStyle.setBorder(rightPanelBorder);
        rightPanelAp.setStyle(rightPanelStyle);

        FlexPanelAp headAp = new HRFlexPanelAp.Builder("headtab").setWidth("100%").setHeight("46px")
                .setBackColor("#ffffff").setGrow(0).setShrink(0).setMarginLeft("10px").setMarginTop("8px")
                .setWrap(false).setDirection("column").setAlignItems("center").setJustifyContent("center").build();
        Style headStyle = new Style();
        Border border = new Border();
        // The header underline uses the "themeColor" token instead of a fixed hex value, matching
        // the title label's fore colour below.
        String borderStyle = "2px" + "_" + "solid" + "_" + "themeColor";
        border.setBottom(borderStyle);
        headStyle.setBorder(border);
        Margin margin = new Margin();
        margin.setBottom("16px");
        headStyle.setMargin(margin);
        headAp.setStyle(headStyle);
        // The Chinese text is the default; the key and resource project let ResManager return a
        // localized version.
        String tip = ResManager.loadKDString("关联信息", "MultiViewTemplateService_0", "hr-hpfs-business");
        LabelAp accAp = new HRLabelAp.Builder("acckey").setId("acckey").setName(tip).setFontSize(14).setForeColor("themeColor").build();
        headAp.getItems().add(accAp);
        rightPanelAp.getItems().add(headAp);
        // Encoded custom style string attached unchanged to every link wrapper created in the loop
        // below.
        String customStyles = "eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbi8qKlxuJCA+IGRpdiA+IGE6aG92ZXIge1xuIGNvbG9yOiMwRTVGRDghaW1wb3J0YW50O1xuICBmb250LXNpemU6IDE0cHghaW1wb3J0YW50O1xuICBcdGJvcmRlci1ib3R0b206IDExMTFweCBzb2xpZCAjMEU1RkQ4IWltcG9ydGFudDtcbn1cbiQgPiBhID4gc3Bhbjpob3ZlciB7XG4gIGNvbG9yOiMwRTVGRDghaW1wb3J0YW50O1xuICBmb250LXNpemU6IDE0cHghaW1wb3J0YW50O1xuICB0ZXh0LWRlY29yYXRpb246dW5kZXJsaW5lIWltcG9ydGFudDtcbn0gXG4qL1xuXG4kID4gYSA+IHNwYW46aG92ZXIge1xuICB0ZXh0LWRlY29yYXRpb246dW5kZXJsaW5lIWltcG9ydGFudDtcbiAgY29sb3I6IzBFNUZEOCFpbXBvcnRhbnQ7XG4gIGZvbnQtc2l6ZTogMTRweCFpbXBvcnRhbnQ7XG59ICJ9";

        // Each tabentry item must carry "targetkey" and "groupname". The wrapper key is "butap" +
        // targetkey and the button key is targetkey itself, so a targetkey of "abc" yields
        // "butapabc" holding button "abc".
        List<Map<String, Object>> tabEntryList = (List<Map<String, Object>>) infoGroupConfig.get("tabentry");
        for (Map<String, Object> manMap : tabEntryList) {
            String pageKey = (String) manMap.get("targetkey");
            String groupName = (String) manMap.get("groupname");
            FlexPanelAp linkAp = new HRFlexPanelAp.Builder("butap" + pageKey).setWidth("100%")
                    .setHeight("25px").setGrow(0).setShrink(0).setMarginBottom("10px").build();
            linkAp.setCustomeStyles(customStyles);
            linkAp.getItems().add(buildButtonLink(pageKey, groupName));
            rightPanelAp.getItems().add(linkAp);
        }
        return rightPanelAp;
    }

    /**
     * Key and id are both the page key, so a click event on this button reports the tab's
     * targetkey. Style 2 with blue text and a 50px left padding sets the link appearance.
     */
    private ButtonAp buildButtonLink(String pageKey, String groupName) {
        ButtonAp buttonAp = new ButtonAp();
        buttonAp.setKey(pageKey);
        buttonAp.setId(pageKey);
        buttonAp.setButtonStyle(2);
        buttonAp.setName(new LocaleString(groupName));
        buttonAp.setForeColor("#0E5FD8");
        buttonAp.setFontSize(14);
        buttonAp.setHeight(new LocaleString("21px"));
        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("50px");
        style.setPadding(padding);
        buttonAp.setStyle(style);
        return buttonAp;
    }

    /**
     * 构建左边固定区域
     */
    private FlexPanelAp buildLeftPanelAp(Map<String, Object> infoGroupConfig) {
        // Grows and shrinks to take the width not used by the 300px right column; hidden overflow
        // clips content wider than that space.
        FlexPanelAp leftPanelAp = new HRFlexPanelAp.Builder("leftpanelap").setShrink(1).setGrow(1).setOverflow("hidden").setWrap(false).setDirection("row").setAlignItems("stretch").build();
        leftPanelAp.getItems().add(buildMainPagePanelAp(infoGroupConfig));
        return leftPanelAp;
    }

    /**
     * 构建主页信息区域
     */
    private FlexPanelAp buildMainPagePanelAp(Map<String, Object> infoGroupConfig) {
        // Column order matters: the head placeholder sits above the entity containers.
        FlexPanelAp leftMainInfoPanelAp = new HRFlexPanelAp.Builder("leftmaininfopanel").setWidth("100%").setGrow(1)
                .setShrink(1).setWrap(false).setDirection("column").setJustifyContent("flex-start").setAlignItems("stretch").build();
        leftMainInfoPanelAp.getItems().add(buildHeadPanel());
        leftMainInfoPanelAp.getItems().add(buildMulEntityPanel(infoGroupConfig));
        return leftMainInfoPanelAp;
    }

    private FlexPanelAp buildHeadPanel() {
        // Built with no children; it only reserves a non-growing row at the top of the left
        // column.
        return new HRFlexPanelAp.Builder("headpanelap").setGrow(0).setShrink(0).setWrap(false).setDirection("row").setAlignItems("stretch").build();
    }

    /**
     * 多实体布局
     */
    private FlexPanelAp buildMulEntityPanel(Map<String, Object> infoGroupConfig) {
        // Produces one container per readable mainentry item, in list order.
        FlexPanelAp mulEntityPanelAp = new HRFlexPanelAp.Builder("mulentitypanelap").setGrow(0).setShrink(1)
                .setWrap(false).setDirection("column").setJustifyContent("flex-start").setAlignItems("stretch").build();
        List<Map<String, Object>> mainEntryList = (List<Map<String, Object>>) infoGroupConfig.get("mainentry");
        for (Map<String, Object> manMap : mainEntryList) {
            // The user id is re-read on every iteration. Entries whose pagenumber fails the
            // read-permission check for the current user get no container at all, not a hidden
            // one.
            long userId = RequestContext.get().getCurrUserId();
            String pageNumber = (String) manMap.get("pagenumber");
            boolean hasReadPerm = PermissionServiceHelper.hasSpecificPerm(userId, "11", APP_ID, pageNumber, "47150e89000000ac");

            if (!hasReadPerm) {
                continue;
            }
            String pageKey = (String) manMap.get("targetkey");
            String pageName = (String) manMap.get("groupname");
            String pageType = (String) manMap.get("pagetype");
            String mappingFormId = (String) manMap.get(MAPPING_FORMID);
            // 1为基础页面
            if ("1".equals(pageType)) {
                FlexPanelAp entityFlexPanel = new HRFlexPanelAp.Builder("targetkey_" + pageKey).setName(pageName)
                        .setShrink(0).setGrow(1).setWrap(false).setDirection("column").setAlignItems("stretch")
                        .setBackColor("#ffffff").setOverflow("visible").setCollapsible(true).build();
                // Each call returns a fresh Style, so no two containers share one style object.
                entityFlexPanel.setStyle(marginBotPx());
                // 单行模板不可折叠
                if (isSingleRowTpl(mappingFormId) || "hspm_ermanfile".equals(mappingFormId)) {
                    entityFlexPanel.setCollapsible(false);
                }
                mulEntityPanelAp.getItems().add(entityFlexPanel);
                continue;
            }
            // 升级成高级布局
            AdvConAp entityAdvconAp = new HRAdvConAp.Builder("entityadvconap" + pageNumber)
                    .setName(pageName).setWidth("100%").setShrink(0).setGrow(1).setBackColor("#ffffff").setCollapsible(true).build();
            entityAdvconAp.setStyle(marginBotPx());
            entityAdvconAp.setOverflow("visible");
            // 添加容器布局
            AdvConChildPanelAp childPanelAp = buildAdvConChildPanel(pageKey, pageType);
            entityAdvconAp.getItems().add(childPanelAp);
            mulEntityPanelAp.getItems().add(entityAdvconAp);
            // 非可折叠面板，隐藏标题
            if (isSingleRowTpl(mappingFormId) || "hspm_ermanfile".equals(mappingFormId)) {
                entityAdvconAp.setCollapsible(false);
                entityAdvconAp.setName(null);
                Margin margin = new Margin();
                margin.setTop("-35px");
                Style style = new Style();
                style.setMargin(margin);
                childPanelAp.setStyle(style);
            }

        }
        return mulEntityPanelAp;
    }

    /**
     * Sets a 10px solid E2E7EF bottom border rather than a margin, and builds a new Style on every
     * call.
     */
    private Style marginBotPx() {
        Style style = new Style();
        Border border = new Border();
        String borderStyle = "10px" + "_" + "solid" + "_" + "#" + "E2E7EF";
        border.setBottom(borderStyle);
        style.setBorder(border);
        return style;
    }

    /**
     * 将详情信息放在流式布局
     * 页面类型为3或4时构建纵向布局，否则构建横向布局
     *
     * @param pageKey
     * @param pageType
     * @return
     */
    private AdvConChildPanelAp buildAdvConChildPanel(String pageKey, String pageType) {
        AdvConChildPanelAp childPanelAp = new AdvConChildPanelAp();
        // For targetkey "abc" this gives child "abcchild" containing the panel "targetkey_abc".
        childPanelAp.setKey(pageKey + "child");
        childPanelAp.setGrow(0);
        childPanelAp.setShrink(1);
        childPanelAp.setWidth(new LocaleString("100%"));
        childPanelAp.setWrap(false);
        // Types "3" and "4" get a stretching column with hidden overflow and a growing inner
        // panel. Any other type, including null, gets a row with a full-width panel that does not
        // grow.
        if ("3".equals(pageType) || "4".equals(pageType)) {
            childPanelAp.setDirection("column");
            childPanelAp.setAlignItems("stretch");
            childPanelAp.setOverflow("hidden");
            FlexPanelAp implantPanel = new HRFlexPanelAp.Builder("targetkey_" + pageKey).setWidth("100%").setBackColor("#ffffff").setGrow(1).setShrink(0).setOverflow("hidden").build();
            childPanelAp.getItems().add(implantPanel);
        } else {
            childPanelAp.setDirection("row");
            FlexPanelAp implantPanel = new HRFlexPanelAp.Builder("targetkey_" + pageKey).setWidth("100%").setShrink(0).build();
            childPanelAp.getItems().add(implantPanel);
        }
        return childPanelAp;
    }

    /**
     * 构建tab信息区域
     */
    public FlexPanelAp createTabPageInfoPanelAp(List<Map<String, Object>> tabList) {
        // Fixed 40px row that holds one clickable label per tab. It is returned without items when
        // the list is empty.
        FlexPanelAp relatePanelAp = new HRFlexPanelAp.Builder("relatePageflexpanellistap")
                .setWrap(false).setDirection("row").setAlignItems("flex-start").setJustifyContent("flex-start")
                .setHeight("40px").build();

        if (CollectionUtils.isEmpty(tabList)) {
            return relatePanelAp;
        }
        for (Map<String, Object> manMap : tabList) {
            String pageKey = (String) manMap.get("targetkey");
            String groupName = (String) manMap.get("groupname");
            // Wrapper key "itempanelap" + targetkey and label key targetkey, with grey #333333
            // text and a 20px left padding. setColorForClick rebuilds controls under exactly these
            // keys.
            FlexPanelAp relateLabelPanelAp = new HRFlexPanelAp.Builder("itempanelap" + pageKey).setWrap(false).setDirection("row")
                    .setAlignContent("flex-start").setAlignItems("flex-start").setHeight("40px").build();
            LabelAp lblRelatePageAp = new HRLabelAp.Builder(pageKey).setId(pageKey).setName(groupName)
                    .setFontSize(14).setClickable(true).setForeColor("#333333").setPaddingLeft("20px").setMarginTop("10px").build();
            relateLabelPanelAp.getItems().add(lblRelatePageAp);
            relatePanelAp.getItems().add(relateLabelPanelAp);
        }
        return relatePanelAp;
    }

    /**
     * Highlights the tab clicked as currNumber and resets the previously clicked one. The tab list
     * comes from the "tabentryparam" custom parameter as a JSON list of maps.
     */
    public void setSelectStyle(String currNumber, IFormView view) {
        String tabParam = (String) view.getFormShowParameter().getCustomParam("tabentryparam");
        List<Map<String, Object>> associList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(tabParam, List.class);
        // 上次点击的关联信息项
        String oldClickNumber = view.getPageCache().get("lastlab");
        // Clicking the already selected tab again returns before anything is re-rendered or
        // cached.
        if (HRStringUtils.isNotEmpty(oldClickNumber) && oldClickNumber.equals(currNumber)) {
            return;
        }
        Map<String, Object> currentMap = null;
        Map<String, Object> oldMap = null;
        // Matching ignores case. The continue on a current match stops the same entry from also
        // being taken as the old one.
        for (Map<String, Object> tabMap : associList) {
            String regNumber = (String) tabMap.get("targetkey");
            if (currNumber.equalsIgnoreCase(regNumber)) {
                currentMap = tabMap;
                continue;
            }
            if (HRStringUtils.isNotEmpty(oldClickNumber) && oldClickNumber.equalsIgnoreCase(regNumber)) {
                oldMap = tabMap;
            }
        }
        // 上次点击Tab项背景设置为默认色
        view.getPageCache().put("lastlab", currNumber);
        if (currentMap != null) {
            String regNumber = (String) currentMap.get("targetkey");
            String groupName = (String) currentMap.get("groupname");
            setColorForClick(regNumber, groupName, "1", view);
        }
        if (oldMap != null) {
            String regNumber = (String) oldMap.get("targetkey");
            String groupName = (String) oldMap.get("groupname");
            setColorForClick(regNumber, groupName, "0", view);
        }
    }

    /**
     * Rebuilds the label and its wrapper from scratch and pushes each through
     * updateControlMetadata, replacing the metadata under those keys. A click value of "1" means
     * selected; any other value means not selected.
     */
    private void setColorForClick(String regNumber, String groupName, String click, IFormView view) {
        LabelAp lblRelatePageAp = new HRLabelAp.Builder(regNumber).setId(regNumber).setName(groupName)
                .setFontSize(14).setClickable(true).setMarginTop("10px").build();
        setInitOrClickStyle(lblRelatePageAp, "20px");
        if ("1".equals(click)) {
            lblRelatePageAp.setForeColor("themeColor");

        } else {
            lblRelatePageAp.setForeColor("#333333");
        }
        // The label is pushed alone with 20px padding. In the selected case its padding then drops
        // to 16px and it goes into the wrapper, so the later wrapper update carries the 16px
        // version.
        view.updateControlMetadata(lblRelatePageAp.getKey(), lblRelatePageAp.createControl());
        FlexPanelAp relateLabelPanelAp = new HRFlexPanelAp.Builder("itempanelap" + regNumber).setWrap(true).setDirection("row")
                .setJustifyContent("flex-start").setAlignItems("flex-start").setHeight("40px").build();
        if ("1".equals(click)) {
            // Selected look: a light theme background, a 4px theme left border and full width. The
            // 4px border plus 16px padding keeps the text 20px in, the same as the unselected 20px
            // padding.
            relateLabelPanelAp.setBackColor("themeColor|10");
            Style style = new Style();
            Border border = new Border();
            String borderStyle = "4px" + "_" + "solid" + "_" + "themeColor";
            border.setLeft(borderStyle);
            style.setBorder(border);
            setInitOrClickStyle(lblRelatePageAp, "16px");
            relateLabelPanelAp.setStyle(style);
            relateLabelPanelAp.setWidth(new LocaleString("100%"));
        } else {
            relateLabelPanelAp.setBackColor("#ffffff");
        }
        relateLabelPanelAp.getItems().add(lblRelatePageAp);
        view.updateControlMetadata(relateLabelPanelAp.getKey(), relateLabelPanelAp.createControl());
    }

    /**
     * Replaces the label's whole style with a left padding of the given width and a 10px top
     * margin.
     */
    private void setInitOrClickStyle(LabelAp lblRelatePageAp, String left) {
        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft(left);
        style.setPadding(padding);
        Margin margin = new Margin();
        margin.setTop("10px");
        style.setMargin(margin);
        lblRelatePageAp.setStyle(style);
    }

    /**
     * Reads the config JSON cached under "cnfjson". param names which list in that map to match
     * keys against. With no cached config it does nothing, and it logs the raw config at info
     * level.
     */
    public void setLabelClick(OnGetControlArgs args, FormView formView, AbstractFormPlugin plugin, String param) {
        String cnfStr = formView.getPageCache().get("cnfjson");
        logger.info("cnfStr:{}", cnfStr);
        if (HRStringUtils.isNotEmpty(cnfStr)) {
            Map<String, Object> infoGroupConfig = (Map<String, Object>) SerializationUtils.fromJsonString(cnfStr, Map.class);
            List<Map<String, Object>> mainEntryList = (List<Map<String, Object>>) infoGroupConfig.get(param);
            setLabelEvent(args, formView, plugin, mainEntryList);
        }
    }

    /**
     * Supplies a click-aware Label for the control key the platform is asking about. Keys are
     * upper-cased with Locale.ROOT, so the case-insensitive match does not depend on the user's
     * locale. The first match binds the label to the view with the plugin as click listener and
     * returns; with no match args is left unchanged.
     */
    public void setLabelEvent(OnGetControlArgs args, FormView formView, AbstractFormPlugin plugin, List<Map<String, Object>> mainEntryList) {
        if (mainEntryList == null || mainEntryList.size() == 0) {
            return;
        }
        for (Map<String, Object> manMap : mainEntryList) {
            String pageKey = (String) manMap.get("targetkey");
            if (HRStringUtils.equals(pageKey.toUpperCase(Locale.ROOT), args.getKey().toUpperCase(Locale.ROOT))) {
                Label relateLabel = new Label();
                relateLabel.setKey(pageKey);
                relateLabel.setView(formView);
                relateLabel.addClickListener(plugin);
                args.setControl(relateLabel);
                return;
            }

        }
    }

    /**
     * 定义不同表格展现模式
     *
     * @param pageType
     * @return
     */
    public FormShowParameter showFormType(String pageType) {
        // Maps page type to a show parameter: "3" gives a plain form, "1" base data, "2" and "4" a
        // list. Any other string yields null, which callers must check.
        FormShowParameter formShow = null;
        switch (pageType) {
            case "3":
                formShow = new FormShowParameter();
                break;
            case "1":
                formShow = new BaseShowParameter();
                break;
            case "2":
            case "4":
                formShow = new ListShowParameter();
                break;
            default:
                break;
        }
        return formShow;
    }

    /**
     * 操作：发送到客户端，设置FormId，容器id，打开类型，容器，或者是新的页面;
     *
     * @param formShowParameter 动态表单参数
     * @param formId            表单id
     * @param targetKey         容器id 或者页面标志
     * @param showType          打开类型
     */
    public void commonForm(FormShowParameter formShowParameter, String formId, String targetKey, ShowType showType) {
        // The target container is set only for a non-empty key; otherwise the open style's
        // existing target is kept. The show type is set in every case.
        if (HRStringUtils.isNotEmpty(targetKey)) {
            formShowParameter.getOpenStyle().setTargetKey(targetKey);
        }
        formShowParameter.setSendToClient(true);
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(showType);
    }

    /**
     * Shows the "hspm_dynfilehead" form in the target container, with the head entries as JSON
     * under "params". It does nothing for an empty list. commonForm runs first because
     * setCommonCustomParam reads the form id that commonForm sets.
     */
    public void showHeadFrom(FormShowParameter formShowParameter, List<Map<String, Object>> headEntryList, AbstractFormPlugin plugin,
                             String targetKey, IFormView view) {
        if (CollectionUtils.isEmpty(headEntryList)) {
            return;
        }
        getInstance().commonForm(formShowParameter, "hspm_dynfilehead", targetKey, ShowType.InContainer);
        formShowParameter.setCustomParam("params", SerializationUtils.toJsonString(headEntryList));
        formShowParameter.setCustomParam("erfileid", view.getFormShowParameter().getCustomParam("erfileid"));
        getInstance().setCommonCustomParam(formShowParameter, view);
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Sets the caption of a form about to open from its "filetype" and "name" custom parameters. A
     * non-empty pre replaces the filetype.
     */
    public void openFormPre(PreOpenFormEventArgs event, String pre) {
        FormShowParameter formShowParameter = event.getFormShowParameter();
        String name = (String) formShowParameter.getCustomParam("name");
        String typeName = (String) formShowParameter.getCustomParam("filetype");
        if (HRStringUtils.isNotEmpty(pre)) {
            typeName = pre;
        }
        // Default caption, for example filetype "X" and name "Y" give "X-Y".
        String msg = MessageFormat.format(ResManager.loadKDString("{0}-{1}", "AttacheHandlerService_26", "hr-hpfs-business"), typeName, name);
        // The caption is "type-name" when both are present. With only one of them it shows that
        // one alone, and with neither it shows the service error message.
        if (HRStringUtils.isEmpty(name)) {
            if (HRStringUtils.isEmpty(typeName)) {
                msg = MessageFormat.format(ResManager.loadKDString("保存失败：调用中台服务异常，请联系管理员。", "AttacheHandlerService_27", "hr-hpfs-business"), name);
            } else {
                msg = MessageFormat.format(ResManager.loadKDString("{0}", "AttacheHandlerService_28", "hr-hpfs-business"), typeName);
            }
        } else if (HRStringUtils.isEmpty(typeName)) {
            msg = name;
        }
        event.getFormShowParameter().setCaption(msg);
    }

    public void setCommonCustomParam(FormShowParameter formShowParameter, IFormView view) {
        String formId = formShowParameter.getFormId();
        // The substring test adds the entity number, permission item and parent F7 property for
        // any form id containing "hspm_ermanfile".
        if (HRStringUtils.isNotEmpty(formId) && formId.contains("hspm_ermanfile")) {
            formShowParameter.setCustomParam("customHREntityNumber", "hspm_erfilequery");
            formShowParameter.setCustomParam("customHRPermItemId", "47150e89000000ac");
            formShowParameter.setCustomParam("custom_parent_f7_prop", "affiliateadminorg");
        }
        // These eleven parameters are copied from the parent view for every form, so the child
        // form sees the same file context as its opener.
        formShowParameter.setCustomParam("businessstatus", view.getFormShowParameter().getCustomParam("businessstatus"));
        formShowParameter.setCustomParam("name", view.getFormShowParameter().getCustomParam("name"));
        formShowParameter.setCustomParam("filetypenumber", view.getFormShowParameter().getCustomParam("filetypenumber"));
        formShowParameter.setCustomParam("filetype", view.getFormShowParameter().getCustomParam("filetype"));
        formShowParameter.setCustomParam("adminorgid", view.getFormShowParameter().getCustomParam("adminorgid"));
        formShowParameter.setCustomParam("empentrel", view.getFormShowParameter().getCustomParam("empentrel"));
        formShowParameter.setCustomParam("person", view.getFormShowParameter().getCustomParam("person"));
        formShowParameter.setCustomParam("employee", view.getFormShowParameter().getCustomParam("employee"));
        formShowParameter.setCustomParam("depemp", view.getFormShowParameter().getCustomParam("depemp"));
        formShowParameter.setCustomParam("cmpemp", view.getFormShowParameter().getCustomParam("cmpemp"));
        formShowParameter.setCustomParam("empposrel", view.getFormShowParameter().getCustomParam("empposrel"));
    }

    /**
     * Parses the current user id from its string form and checks the given permission item on the
     * entity.
     */
    public static boolean hasPerm(String entityName, String permItemId) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.hasSpecificPerm(userId, entityName, permItemId);
    }

    /**
     * Returns false for a null or empty entity number without touching the cache. Otherwise a
     * cached answer is returned before any metadata lookup.
     */
    public static boolean isSingleRowTpl(String pageNumber) {
        if (!HRStringUtils.isEmpty(pageNumber)) {
            IHRAppCache hrAppCache = HRAppCache.get("hspm");
            String cacheKey = SINGLEROW_CACHEKEY + pageNumber;
            Boolean isSingle = hrAppCache.get(cacheKey, Boolean.class);
            if (isSingle != null) {
                return isSingle.booleanValue();
            }
            // Missing metadata or an empty inherit path falls through, and false is cached.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(pageNumber);
            if (mainEntityType != null && !HRStringUtils.isEmpty(mainEntityType.getInheritPath())) {
                // The inherit path is a comma-separated list of ancestor ids. Any ancestor equal
                // to HRPI_SINGLEROWTPL_ID or HRPI_NONTIMEHISSINGLETPL_ID gives true.
                String[] parents = mainEntityType.getInheritPath().split(",");
                for (String parent : parents) {
                    if (HRPI_SINGLEROWTPL_ID.equals(parent) || HRPI_NONTIMEHISSINGLETPL_ID.equals(parent)) {
                        hrAppCache.put(cacheKey, true);
                        return true;
                    }
                }
                // HRPI_TIMEHISTPL_ID counts only as the last element. A path "A,B," +
                // HRPI_TIMEHISTPL_ID gives true, but with that id in the middle and no other match
                // the result is false.
                if (parents.length > 0 && HRPI_TIMEHISTPL_ID.equals(parents[parents.length - 1])) {
                    hrAppCache.put(cacheKey, true);
                    return true;
                }
            }
            hrAppCache.put(cacheKey, false);
        }
        return false;
    }

}
