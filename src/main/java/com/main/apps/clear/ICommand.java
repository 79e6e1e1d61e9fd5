/*
 * A callback with a single no-argument execute method to run.
 */
package com.main.apps.clear;

public interface ICommand {
	void execute();
}
