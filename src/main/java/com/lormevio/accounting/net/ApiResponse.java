package com.lormevio.accounting.net;

/**
 * The server's answer: code 1 is success, desc the message, result the data.
 */
public class ApiResponse<T> {
    private int code;
    private String desc;
    private T result;

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public T getResult() {
        return result;
    }

    public boolean isSuccess() {
        return code == 1;
    }

    @Override
    public String toString() {
        return "ApiResponse{code=" + code + ", desc=" + desc + ", result=" + result + "}";
    }
}
