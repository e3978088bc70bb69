/*
 * Unchecked exception that DefaultPersistenceHandler throws, wrapping the XStream error, when
 * stored XML cannot be read back as an object.
 */
package net.elletix.persistence;

@SuppressWarnings("serial")
public class DataIncompatibilityException extends RuntimeException {

    public DataIncompatibilityException(Throwable cause) {

        super(cause);
    }
}
