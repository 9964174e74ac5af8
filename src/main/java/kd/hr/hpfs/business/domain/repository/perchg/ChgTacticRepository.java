/*
 * Reads change tactics from hpfs_chgtactic as fully loaded objects that match the given filters,
 * using one static helper.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ChgTacticRepository {
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(
			"hpfs_chgtactic");

	public static DynamicObject[] query(String selectFields, QFilter[] qFilters) {
		return HELPER.loadDynamicObjectArray(qFilters);
	}
}
