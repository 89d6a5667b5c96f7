/*
 * Registers forum accounts for private message checks and removes their listeners again.
 */
package com.syledor.tapatalkouthub.alarm;

/** NotificationAlarmService's binder: the accounts whose private messages it watches. */
public interface IAlarmMonitor {
	public void registerAccount(String forumId, String user, IAlarmListener listener);

	public void removeAccount(IAlarmListener listener);
}
