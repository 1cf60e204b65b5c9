/*
 * Forwards one bandwidth sample's index, byte count and millisecond duration to the meter's
 * eventListener when run, reading the listener only at run time.
 */
package com.privaza.ybvr360video;

class BandwidthSampleTask implements Runnable {
  final YBVRBandwidthMeter meter;
  final int index;
  final long bytes;
  final long durationMs;

  BandwidthSampleTask(YBVRBandwidthMeter meter, int index, long bytes, long durationMs) {
    this.meter = meter;
    this.index = index;
    this.bytes = bytes;
    this.durationMs = durationMs;
  }

  @Override
  public void run() {
    meter.eventListener.onBandwidthSample(index, bytes, durationMs);
  }

}
