/*
 * Runtime exception that carries only a message, so it can be thrown without a throws clause.
 */
package kd.hr.hpfs.business.perchg.exception;

/**
 * 人员变动异常：交给消息消费者处理（如取锁超时），不被变动流程吞掉。Unchecked.
 */
public class PerChgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PerChgException(String message) {
        super(message);
    }
}
