// Stand-in for the platform's microservice caller: a dispatcher to one small handler per called
// (app, service, method), each doing its work on the in-memory store. An unknown call throws.
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.hr.hbp.business.servicehelper.mservice.HAOSBatchAdminOrgStructQueryService;
import kd.hr.hbp.business.servicehelper.mservice.HRCSBizDataPermissionService;
import kd.hr.hbp.business.servicehelper.mservice.HRPIChargeService;
import kd.hr.hbp.business.servicehelper.mservice.HRPIPersonService;
import kd.hr.hbp.business.servicehelper.mservice.HSBSService;
import kd.hr.hbp.business.servicehelper.mservice.HSPMService;
import kd.hr.hbp.business.servicehelper.mservice.StandardPositionService;
import kd.hr.hbp.business.servicehelper.mservice.SystemConfigMService;

/**
 * Each call is looked up by joining its names with "/" into the HANDLERS key, and invokeBizService
 * adds the cloud id as a fourth part. A null argument array reaches the handler as an empty one.
 */
public class HRMServiceHelper {

    private static final Map<String, Function<Object[], Object>> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put("hrpi/IHRPIChargeService/setChargePerson", HRPIChargeService::setChargePerson);
        HANDLERS.put("hrpi/IHRPIChargeService/queryChargeByPersonId", HRPIChargeService::queryChargeByPersonId);
        HANDLERS.put("hrpi/IHRPIPersonService/syncPersonToSysUer", HRPIPersonService::syncPersonToSysUer);
        HANDLERS.put("haos/IHAOSBatchAdminOrgStructQueryService/adminOrgStructQuery",
                HAOSBatchAdminOrgStructQueryService::adminOrgStructQuery);
        HANDLERS.put("hbpm/IStandardPositionService/disableDarkPosition", StandardPositionService::disableDarkPosition);
        HANDLERS.put("hbpm/IStandardPositionService/enableDarkPosition", StandardPositionService::enableDarkPosition);
        HANDLERS.put("soecs/SystemConfigMService/enableSihc", SystemConfigMService::enableSihc);
        HANDLERS.put("hrcs/IHRCSBizDataPermissionService/getUserAdminOrgsF7", HRCSBizDataPermissionService::getUserAdminOrgsF7);
        HANDLERS.put("hspm/IHSPMService/getInfoGroupConfig", HSPMService::getInfoGroupConfig);
        HANDLERS.put("swc/hsbs/IHSBSService/queryAllFileBoByEmp", HSBSService::queryAllFileBoByEmp);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId + "/" + serviceName + "/" + methodName, args);
    }

    public static Object invokeHRService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId + "/" + serviceName + "/" + methodName, args);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return invoke(cloudId + "/" + appId + "/" + serviceName + "/" + methodName, args);
    }

    private static Object invoke(String key, Object[] args) {
        Function<Object[], Object> handler = HANDLERS.get(key);
        if (handler == null) {
            throw new UnsupportedOperationException("no stand-in for the service call " + key);
        }
        return handler.apply(args == null ? new Object[0] : args);
    }
}
