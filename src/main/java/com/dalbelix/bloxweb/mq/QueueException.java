/*
 * A queue failure that carries a single cause, a collection of causes, or none. When a collection
 * is given, toString appends each cause's message.
 */
package com.dalbelix.bloxweb.mq;

import java.util.Collection;

public class QueueException extends Exception
{
    private static final long serialVersionUID = 1L;

    protected final Collection<? extends Throwable> _causes;

    public QueueException(String msg)
    {
        super(msg);
        _causes = null;
    }

    public QueueException(String msg, Throwable cause)
    {
        super(msg, cause);
        _causes = null;
    }

    public QueueException(String msg, Collection<? extends Throwable> causes)
    {
        super(msg);
        this._causes = causes;
    }

    @Override
    public String toString()
    {
        // Without a collection, the standard class-name-and-message form is used, even if a single
        // cause was passed.
        if (_causes == null) {
            return super.toString();
        }

        StringBuilder builder = new StringBuilder(getMessage());
        for (Throwable e : _causes) {
            // Causes are joined with two spaces on one line, e.g. message "send failed" with
            // causes "a" and "b" gives "send failed  a  b".
            builder.append("  ");
            builder.append(e.getMessage());
        }
        return builder.toString();
    }
}
