/*
 * Base for chain validators: validate hands the parameters to the subclass's realValidate and
 * returns its message, and continueValidate lets a chain go on only while the protected errorMsg
 * field is empty, so a subclass stops a short-circuit chain by setting errorMsg.
 */
package kd.hr.hpfs.business.validator;

import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 抽象校验器 将error外漏 使整个链可中断 不一定需要遍历完所有校验
 */

public abstract class AbstractValidator implements ValidatorBase {

    /**
     * 异常信息 存在则表示执行失败 则执行链中断
     */
    protected String errorMsg = null;

    /**
     * 真实执行校验的地方
     */
    protected abstract String realValidate(Map<String,Object> params);

    @Override
    public Object validate(Map<String, Object> params) {
        return realValidate(params);
    }

    /**
     * 是否可继续执行校验
     */
    @Override
    public boolean continueValidate() {
        return HRStringUtils.isEmpty(errorMsg);
    }

}
