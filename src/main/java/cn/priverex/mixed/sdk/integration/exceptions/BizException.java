/*
 * Checked exception that carries a numeric error code next to its message, read back through
 * getCode.
 */
package cn.priverex.mixed.sdk.integration.exceptions;

/**
 * 业务异常，携带平台返回的错误号
 */
public class BizException extends Exception {
    /**
     * Set once at construction; both constructors require it.
     */
    private final int code;

    public BizException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BizException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
