/*
 * Immutable error code value holding a code string, the HTTP status to answer with and a
 * description, all fixed at construction and returned unchanged by the getters; toString lists the
 * three fields.
 */
package com.dalbelix.bloxweb;

public class SimpleErrorCode implements ErrorCode {

    private final String _code;
    private final int _status;
    private final String _description;

    public SimpleErrorCode(String code, int status, String description) {
        _code = code;
        _status = status;
        _description = description;
    }

    @Override
    public String getCode() {
        return _code;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    @Override
    public int getHttpStatus() {
        return _status;
    }

    @Override
    public String toString() {
        return "SimpleErrorCode [_code=" + _code + ", _status=" + _status + ", _description=" + _description + "]";
    }

}
