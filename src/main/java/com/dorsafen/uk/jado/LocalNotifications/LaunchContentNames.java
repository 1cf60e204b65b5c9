/*
 * Holds the event name under which launch-content events are emitted to JavaScript.
 */
package com.dorsafen.uk.jado.LocalNotifications;

interface LaunchContentNames {
    String LAUNCHED_FROM_REMINDER = "launchedFromExternalEntity";
}
