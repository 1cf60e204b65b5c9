/*
 * Camera selector dock edges; NONE hides the tray, matched by name.
 */
package com.dorsafen.ybvr;

enum CameraSelectorDockPosition {
    LEFT, TOP, RIGHT, BOTTOM, NONE
}
