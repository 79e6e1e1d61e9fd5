package com.evreria.cathaymarket.service.cmd;

/**
 * to ensure the final format -> CmdXxxx
 */
public interface ICmd<T> {
	/**
	 *
	 * @param executor the executor which implemented IExecutable<T>
	 * @return true if executor success; else false
	 */
	boolean execute(T executor);
}
