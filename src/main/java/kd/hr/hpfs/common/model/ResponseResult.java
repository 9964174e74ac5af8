/*
 * Built by calling one of three chained methods on a new instance, each fixing success and code
 * and returning the same object.
 */
package kd.hr.hpfs.common.model;

/**
 * 接口返回结果，以 JSON 返回给调用方。
 */
public class ResponseResult {

    private Boolean success;

    /**
     * "200" 成功，"400" 业务错误，"500" 服务错误
     */
    private String code;

    private String message;

    private Object data;

    /**
     * Only data is set here, so a message left by an earlier bizError or serverError call on the
     * same object stays in the result.
     */
    public ResponseResult success(Object data) {
        this.success = Boolean.TRUE;
        this.code = "200";
        this.data = data;
        return this;
    }

    public ResponseResult bizError(String message) {
        this.success = Boolean.FALSE;
        this.code = "400";
        this.message = message;
        return this;
    }

    public ResponseResult serverError(String message) {
        this.success = Boolean.FALSE;
        this.code = "500";
        this.message = message;
        return this;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
