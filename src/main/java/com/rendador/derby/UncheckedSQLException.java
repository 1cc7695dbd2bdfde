package com.rendador.derby;

import java.sql.SQLException;

/**
 * Carries a java.sql.SQLException out of code that may not throw checked exceptions (the DAOs and
 * the row-loading DTO constructors).
 */
public class UncheckedSQLException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UncheckedSQLException(SQLException cause) {
        super(cause);
    }

    public UncheckedSQLException(SQLException cause, String message) {
        super(message, cause);
    }
}
