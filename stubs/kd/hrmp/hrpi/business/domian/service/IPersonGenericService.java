// Stand-in for the HRPI generic person-data service interface: validates and saves history rows.
package kd.hrmp.hrpi.business.domian.service;

import java.util.Map;

public interface IPersonGenericService {

    Map<String, Object> validate(Map<String, Object> param);

    Map<String, Object> saveBatch(Map<String, Object> param);
}
