package com.galvetix.net.sip.sv.rule;

/**
 * Per-route counters of RuleTable: concurrent sessions on a route and the cached $route.sps
 * value with the time it was taken.
 */
public class RouteRecord {
  public int concurrent = 0;
  public int spsLast = 0;
  public long timeLastSPS = 0;

  public RouteRecord() {
  }

  public RouteRecord(int concurrent) {
    this.concurrent = concurrent;
  }
}
