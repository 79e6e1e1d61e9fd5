package com.evreria.cathaymarket.service.cmd;

/**
 * Implements this interface right can execute
 *
 * @param <T> executor-> this
 */
public interface IExecutable<T> {
	/**
	 * Runs cmd with this object as its executor and returns the command's result.
	 */
	boolean execute(ICmd<T> cmd);
}
