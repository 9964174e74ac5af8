package kd.hr.hpfs.business.validator;

import java.util.Map;

/**
 * 校验接口
 */

public interface ValidatorBase {

    /**
     * 真正执行校验的地方
     */
    Object validate(Map<String,Object> params);

    /**
     * 是否可继续执行校验
     * @return true为可继续校验
     */
    boolean continueValidate();
}
