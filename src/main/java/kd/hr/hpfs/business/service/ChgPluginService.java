/*
 * Runs the configured plugins for one occasion, then a fixed default plugin, over the parsed
 * change results. Rows of the guide's entryentity whose plugin occasion matches run in ascending
 * seq order. Each plugin is loaded by class name and given its own parameter map, and its outcome
 * is recorded on bizInfo. A failing plugin is logged and recorded, and it stops the whole run only
 * when it is marked as interrupting.
 */
package kd.hr.hpfs.business.service;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.business.perchg.service.IAfterDataFormatPluginService;
import kd.hr.hpfs.business.perchg.service.impl.HdmAfterDataFormatPluginServiceImpl;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;

/**
 * 人事异动插件服务类
 */
public class ChgPluginService {
    private static final Log LOGGER = LogFactory.getLog(ChgPluginService.class);

    private static final ChgPluginService CHG_PLUGIN_SERVICE = new ChgPluginService();

    public static ChgPluginService getInstance() {
        return CHG_PLUGIN_SERVICE;
    }

    /**
     * 按照人事事务与时机执行插件
     */
    public void performPlugin(List<ParserResult> parserResults,
                              PerChgBizInfo bizInfo,
                              Map<String, List<DynamicObject>> sourceData,
                              DynamicObject chgActionInfo,
                              DynamicObject chgRuleInfo,
                              DynamicObject chgGuideBase,
                              String occasion) {
        // 按照当前时机得到符合顺序执行的插件, 默认按seq顺序
        DynamicObjectCollection pluginCollection = chgGuideBase.getDynamicObjectCollection("entryentity");

        pluginCollection.stream().filter(row -> HRStringUtils.equals(occasion, row.getString("plugin.occasion")))
                .sorted(Comparator.comparing(row -> row.getInt("seq"))).forEach(plugin -> {

                    // The entry is registered before loading, so a plugin that fails to load still
                    // appears on bizInfo.
                    bizInfo.addPluginEntry(plugin);
                    String className = plugin.getString("plugin.pluginpath");
                    boolean interrupted = plugin.getBoolean("isinterrupted");
                    String pluginNumber = plugin.getString("plugin.number");
                    try {
                        Class<?> pluginClass = Class.forName(className);   // 加载类
                        // 读取插件参数
                        DynamicObjectCollection collection = plugin.getDynamicObjectCollection("subentryentity");
                        Map<String, String> paramMap = new HashMap<>();
                        // Parameters come from the subentryentity param/value rows; a repeated
                        // param keeps its last value.
                        collection.forEach(row -> paramMap.put(row.getString("param"), row.getString("value")));
                        // The class needs a public no-argument constructor and must implement
                        // IAfterDataFormatPluginService; otherwise the exception is handled below
                        // like any other plugin failure.
                        IAfterDataFormatPluginService dataFormatPluginService = (IAfterDataFormatPluginService) pluginClass.newInstance();
                        dataFormatPluginService.performParserResult(parserResults, bizInfo, sourceData, chgActionInfo, chgRuleInfo, paramMap);
                        // An empty message marks success; on failure the exception message is
                        // stored instead.
                        bizInfo.putPluginResMap(pluginNumber, "");
                    } catch (Exception e) {
                        LOGGER.error("IAfterDataFormatPluginService plugin error", e);
                        bizInfo.putPluginResMap(pluginNumber, e.getMessage());
                        if (interrupted) {
                            // 若是中断插件，则抛出异常
                            ErrorCode pluginError = new ErrorCode("IAfterDataFormatPluginService error", e.getMessage());
                            // Thrown out of forEach, this stops the later plugins and also the
                            // default plugin below.
                            throw new KDException(pluginError, new Object[]{e});
                        }
                    }
                });
        // 执行默认插件
        HdmAfterDataFormatPluginServiceImpl hdmAfterDataFormatPluginService = new HdmAfterDataFormatPluginServiceImpl();
        // The default plugin runs last, with a null parameter map, unless an interrupting plugin
        // has thrown.
        hdmAfterDataFormatPluginService.performParserResult(parserResults, bizInfo, sourceData, chgActionInfo, chgRuleInfo, null);
    }
}
