package kd.hr.hpfs.business.service.personflow;

import java.util.Map;

import kd.hr.hpfs.business.service.personflow.impl.PersonFlowServiceImpl;

/**
 * 人员流动服务
 */
public interface IPersonFlowService {

    /**
     * Returns a new instance on every call; the implementation keeps only static fields, so no
     * state is shared per call.
     */
    static IPersonFlowService getInstance() {
        return new PersonFlowServiceImpl();
    }

    /**
     * 按变动记录生成人员流动数据
     *
     * @param params flowTime 流动日期（BSED）、chgAction 变动事务id、chgCategory 变动类别、chgRecord 变动记录id
     */
    void generatePersonFlow(Map<String, Object> params);
}
