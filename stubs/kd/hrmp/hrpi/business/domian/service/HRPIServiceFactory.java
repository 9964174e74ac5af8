// Stand-in for the HRPI service factory: the generic person-data service, saving history rows into
// the in-memory store (see impl.PersonGenericServiceImpl).
package kd.hrmp.hrpi.business.domian.service;

import kd.hrmp.hrpi.business.domian.service.impl.PersonGenericServiceImpl;

public class HRPIServiceFactory {

    public static IPersonGenericService personGenericService = new PersonGenericServiceImpl();
}
