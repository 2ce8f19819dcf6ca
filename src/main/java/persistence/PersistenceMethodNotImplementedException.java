/*
 * Unchecked exception with a message only, so callers need not declare it.
 */
package persistence;

public class PersistenceMethodNotImplementedException extends RuntimeException {

    public PersistenceMethodNotImplementedException(final String message) {
        super(message);
    }
}
