package com.daldato.optimizer.engine;

/**
 * An exception like {@link RuntimeException} which will be thrown if an error occurs inside the
 * engine.
 */
public class EngineRuntimeException extends RuntimeException {

    /**
     * Unchecked, so a throw in handleAppStart escapes onHandleIntent uncaught.
     */
    public EngineRuntimeException(String detail) {
        super(detail);
    }
}
