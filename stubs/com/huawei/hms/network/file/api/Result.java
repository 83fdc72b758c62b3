// Replacement for the download kit's class of the same name (the kit is not served here).
package com.huawei.hms.network.file.api;

public class Result {
    public static final int SUCCESS = 0;

    private final int code;
    private final String message;

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
