/*
 * Holds the event name under which reminder-launch events reach JavaScript.
 */
package com.dorsafen.uk.jado.LocalNotifications;

interface ReminderEventNames {
    String LAUNCHED_FROM_REMINDER = "launchedFromReminder";
}
