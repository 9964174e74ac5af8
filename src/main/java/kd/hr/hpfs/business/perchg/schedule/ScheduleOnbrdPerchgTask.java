/*
 * Runs as a scheduled task that drains change logs for HPFSPersonChgOnbrdConsumer at status "0",
 * unless the system property hpfs_skip_onbrd_perchg is true. Each log's stored params go to
 * MserviceService one at a time, with the log id set in ChgLogHelper's thread-local first. After
 * each batch the query runs again.
 */
package kd.hr.hpfs.business.perchg.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hpfs.business.perchg.common.ChgLogHelper;
import kd.hr.hpfs.business.perchg.executor.MserviceService;

/**
 * 定时任务处理新建person变动
 */
public class ScheduleOnbrdPerchgTask extends AbstractTask {

    private final Log LOGGER = LogFactory.getLog(ScheduleOnbrdPerchgTask.class);

    /**
     * 定时任务执行方法
     *
     * @param requestContext requestContext
     * @param map            map
     * @throws KDException KDException
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        boolean isSkipOnbrd = false;
        try {
            // Boolean.parseBoolean gives false for an unset property or any text but "true" in any
            // case, so the task runs by default.
            isSkipOnbrd = Boolean.parseBoolean(System.getProperty("hpfs_skip_onbrd_perchg"));
        } catch (IllegalArgumentException | NullPointerException e) {
            LOGGER.warn("", e);
        }
        if (isSkipOnbrd) {
            LOGGER.info("hpfs_skip_onbrd_perchg is true");
            return;
        }
        LOGGER.info("ScheduleOnbrdPerchgTask-execute");
        DynamicObject[] chgLogs = ChgLogHelper.queryChgLog("HPFSPersonChgOnbrdConsumer", "0");
        // Ends once no log is left at status "0"; a message with no bill to apply ends its log as
        // failed.
        while (null != chgLogs && chgLogs.length > 0) {
            LOGGER.info("ScheduleOnbrdPerchgTask-execute,size:{}", chgLogs.length);
            for (DynamicObject chgLog : chgLogs) {
                ChgLogHelper.LOG_ID_THREAD_LOCAL.set(chgLog.getLong("id"));
                try {
                    MserviceService.getInstance().execute(chgLog.getString("params"));
                } catch (Exception ex) {
                    LOGGER.error("ScheduleOnbrdPerchgTask#execute error", ex);
                    ChgLogHelper.updateErrorLog(chgLog, ex);
                }
            }
            chgLogs = ChgLogHelper.queryChgLog("HPFSPersonChgOnbrdConsumer", "0");
        }
    }
}
