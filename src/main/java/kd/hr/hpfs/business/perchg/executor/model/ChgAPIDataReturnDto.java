/*
 * Generic result holder filled in by one call to format. format sets success, message and data
 * together and returns this, so the result can be built and returned in one expression.
 */
package kd.hr.hpfs.business.perchg.executor.model;

/**
 * 变动接口返回：成功标志、失败信息与数据，以 JSON 返回。
 */
public class ChgAPIDataReturnDto<T> {

    private Boolean success;

    private String message;

    private T data;

    public ChgAPIDataReturnDto<T> format(Boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
        return this;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
