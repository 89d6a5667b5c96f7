/*
 * Declares one no-argument callback, tabChangeAction, that implementing classes run when it is
 * called on them.
 */
package com.syledor.tapatalkouthub.activity;

public interface TabActivityInterface {
	public void tabChangeAction();

}
