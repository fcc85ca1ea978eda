package com.dalbelix.bloxweb.service;

import com.dalbelix.bloxweb.ErrorCode;

/**
 * A runtime exception carrying an error code, whose message describes the code
 * and its HTTP status.
 */
public class ServiceException
    extends
    RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final ErrorCode _code;

    /**
     * No message is passed to the superclass; getMessage builds it from the code.
     */
    public ServiceException(ErrorCode code)
    {
        _code = code;
    }

    public ErrorCode getErrorCode()
    {
        return _code;
    }

    @Override
    public String getMessage()
    {
        // The message has the form "<description> (code: <code>, http status: <status>)".
        return _code.getDescription() + " (code: " + _code.getCode()
                + ", http status: " + _code.getHttpStatus() + ")";
    }
}
