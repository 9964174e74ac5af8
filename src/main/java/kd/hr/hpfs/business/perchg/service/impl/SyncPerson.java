/*
 * After a change's data is saved, this takes the "hisDy" object from the parser result whose
 * entityName is "hspm_ermanfile". Its person_id, number and name, plus the "syncType" parameter,
 * are sent as a one-entry user list to IHRPIPersonService.syncPersonToSysUer in "hrpi". A blank
 * syncType aborts with KDException, and no matching parser result returns quietly. A thrown call
 * or a response with success false is logged and rethrown as KDException.
 */
package kd.hr.hpfs.business.perchg.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.perchg.parser.ParserResult;
import kd.hr.hpfs.business.perchg.service.IAfterDataSavedPluginService;
import kd.hr.hpfs.common.perchg.PerChgBizOperateType;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;

/**
 * 人员用户信息同步，需要上下文中带有syncType，标识变动成功后使用的同步方式。
 */
public class SyncPerson implements IAfterDataSavedPluginService {

	private static final Log LOGGER = LogFactory.getLog(SyncPerson.class);

	@Override
	public void afterDataSaved(PerChgBizResult bizResult, PerChgBizInfo bizInfo, PerChgBizOperateType operateType, DynamicObject chgActionInfo,
							   List<ParserResult> parserResults, Map<String, String> paramsMap)
	{
		Long actionId = chgActionInfo.getLong("id");
		//获取同步类型
		String syncType = paramsMap.get("syncType");
		// This runs before the parser results are searched, so a blank or absent "syncType" fails
		// the call even when there is nothing to sync.
		if ( HRStringUtils.isEmpty(syncType) ) {
			throw new KDException(new ErrorCode("IAfterDataSavedPluginService error", "syncType cannot be BLANK"));
		}
		// findAny keeps one match, so if several results name "hspm_ermanfile", only one of them
		// is synced.
		DynamicObject dynamicObject = parserResults.stream()
				.filter(row -> HRStringUtils.equals((String) row.getParserParam().get("entityName"), "hspm_ermanfile"))
				.map(row -> (DynamicObject) row.getParserParam().get("hisDy"))
				.findAny()
				.orElse(null);
		if ( dynamicObject == null ) {
			return;
		}
		// The service takes a list, but only one user map is built here.
		List<Map<String, Object>> userList = new ArrayList<>();
		Map<String, Object> user = new HashMap<>(2);
		String number = dynamicObject.getString("number");
		String name = dynamicObject.getString("name");
		Long personid = dynamicObject.getLong("person_id");
		user.put("personid", personid);
		user.put("number", number);
		user.put("name", name);
		user.put("synctype", syncType);
		userList.add(user);
		Map<String, Object> res = new HashMap<>(2);

		try {
			// The response map is read for a boolean "success" and, on failure, an optional "data"
			// map keyed by employee number.
			res = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService",
					"syncPersonToSysUer", new Object[] { userList });
		} catch (Exception e) {
			LOGGER.error("CHG_HPFS_ERROR syncPersonToSysUer person api error:", e);
			throw new KDException(new ErrorCode("IAfterDataSavedPluginService error", e.getMessage()), e);
		}
		// The cast unboxes the value, so the response must contain "success".
		if ( (boolean) res.get("success") ) {
			String successInfo = "CHG_HPFS syncPersonToSysUer success type:" + syncType + " number:" + number;
			LOGGER.info(successInfo);
		} else {
			String error = "";
			if ( res.get("data") != null ) {
				// The error is looked up by the same number that was sent. For example, number
				// "E001" reads data.get("E001"), and an absent entry puts "null" into the message.
				error = (String) (((Map<String, Object>) res.get("data")).get(number));
			}
			String errorMsg = "CHG_HPFS_ERROR syncPersonToSysUer fail type:" + syncType + " number:" + number + " error:" + error;

			LOGGER.error(errorMsg);
			throw new KDException(new ErrorCode("IAfterDataSavedPluginService error", errorMsg));

		}
	}


}
