/*
 * Unchecked exception carrying a message about an unsupported trash type.
 */
package com.daldato.optimizer.engine.trash;

public class TrashTypeNotSupportedException extends RuntimeException {

    public TrashTypeNotSupportedException(String detailMessage) {
        super(detailMessage);
    }
}
