/*
 * Receives the text of a new private message notice.
 */
package com.syledor.tapatalkouthub.alarm;

/** Told by NotificationAlarmService when the forum account it watches has new private messages. */
public interface IAlarmListener {
	public void newPmStatus(String message);
}
