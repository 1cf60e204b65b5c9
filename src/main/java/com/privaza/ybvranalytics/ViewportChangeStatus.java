/*
 * Names the four states a tracked viewport change can be in.
 */
package com.privaza.ybvranalytics;

enum ViewportChangeStatus {

      VIEWPORT_CHANGE_STATUS_PRE_OPEN
    , VIEWPORT_CHANGE_STATUS_OPEN
    , VIEWPORT_CHANGE_STATUS_CLOSED
    , VIEWPORT_CHANGE_STATUS_CANCELLED

}
