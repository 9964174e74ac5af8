/*
 * Runs an ordered list of ValidatorBase checks against one shared parameter map. startValidate
 * either stops at the first validator whose continueValidate is false and returns that validator's
 * result, or null if none stops, or, when validateAll is set, runs every validator and joins the
 * non-empty results with ";", returning null if nothing was reported. Validators run in the order
 * they were added, and every one receives the same params map.
 */
package kd.hr.hpfs.business.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * 校验工厂 将校验链串联起来 灵活配置使用
 */

public class ValidatorFactory {

    /**
     * 是否遍历所有校验 否为短路校验 即有一个不通过 即不继续校验
     */
    private boolean validateAll;
    /**
     * 整个校验流程的链表
     */
    private List<ValidatorBase> validators;
    /**
     * 整条链操作的参数
     */
    private Map<String,Object> params;

    /**
     * Without the flag the factory short-circuits, so only the first blocking validator's result
     * is returned.
     */
    public ValidatorFactory(Map<String,Object> params){
        this.params = params;
        this.validateAll = false;
        this.validators = new ArrayList<>();
    }

    public ValidatorFactory(Map<String,Object> params,boolean validateAll){
        this.params = params;
        this.validateAll = validateAll;
        this.validators = new ArrayList<>();
    }

    public List<ValidatorBase> getValidators() {
        return validators;
    }

    public void setValidators(List<ValidatorBase> validators) {
        this.validators = validators;
    }

    public boolean isValidateAll() {
        return validateAll;
    }

    public void setValidateAll(boolean validateAll) {
        this.validateAll = validateAll;
    }

    /**
     * Returning this lets calls be chained, as in new
     * ValidatorFactory(p).addValidator(a).addValidator(b).
     */
    public ValidatorFactory addValidator(ValidatorBase validator){
        this.validators.add(validator);
        return this;
    }

    public void removeValidator(ValidatorBase validator){
        this.validators.remove(validator);
    }

    /**
     * 启动校验
     */
    public Object startValidate(){
        return validateAll ? validateAll() : validateFirst();
    }

    public boolean validatorIsEmpty(){
        return CollectionUtils.isEmpty(validators);
    }

    /**
     * Results from validators that still allow continuing are dropped, so a warning returned by a
     * passing validator never reaches the caller in this mode.
     */
    private Object validateFirst(){
        for (ValidatorBase validator : validators) {
            //当前校验执行结果
            Object validateResult = validator.validate(params);
            //校验是否继续
            if (! validator.continueValidate()){
                return validateResult;
            }
        }
        return null;
    }

    private String validateAll(){
        List<Object> allValidateError = getAllValidateError();
        // Null results are already left out, and empty ones are filtered here, e.g. results "a",
        // "", "b" give "a;b".
        String errMsg = allValidateError.stream().filter(validateResult -> !HRObjectUtils.isEmpty(validateResult)).map(Object::toString)
                .collect(Collectors.joining(";"));
        // An empty list joins to "", which is turned into null so both modes signal success the
        // same way.
        return HRObjectUtils.isEmpty(errMsg) ? null : errMsg ;
    }

    private List<Object> getAllValidateError(){
        List<Object> errorList = new ArrayList<>(10);
        for (ValidatorBase validator : validators) {
            Object validateResult = validator.validate(params);
            if (!Objects.isNull(validateResult)){
                errorList.add(validateResult);
            }
        }
        return errorList;
    }

}
