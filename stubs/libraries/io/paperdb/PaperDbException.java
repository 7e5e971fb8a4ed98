/*
 * Stand-in for Paper (io.paperdb): the exception that a failed read or write of a book throws.
 */
package io.paperdb;

public class PaperDbException extends RuntimeException {

    public PaperDbException(String message) {
        super(message);
    }

    public PaperDbException(String message, Throwable cause) {
        super(message, cause);
    }
}
