/*
 * Stand-in for the handheld's scanner SDK (a device, not to be had here): only what
 * lib.common.Scanner uses. A decoded barcode as the scanner hands it over.
 */
package com.keyence.autoid.sdk.scan;

public class DecodeResult {
    public enum Result {SUCCESS, TIMEOUT, CANCELED, FAILED}

    private final Result result;
    private final String data;
    private final String codeType;

    public DecodeResult(Result result, String data, String codeType) {
        this.result = result;
        this.data = data;
        this.codeType = codeType;
    }

    public Result getResult() {
        return result;
    }

    public String getData() {
        return data;
    }

    public String getCodeType() {
        return codeType;
    }
}
