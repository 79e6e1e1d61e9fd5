/*
 * A callback whose execute method takes any number of untyped arguments.
 */
package com.main.apps.clear;

public interface ICommand2 {
	void execute(Object... params);
}
