package com.obdevo.android.v6;

import com.obdevo.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;

/** ActivityHarness with the S3 and site stand-in running on a free port. */
public abstract class StandInHarness extends ActivityHarness {
  StandInServer stub;

  @Before
  public void startStandIn() throws Exception {
    // Port 0 takes a free port; AKSTANDIN is the only access key whose PUTs are stored.
    stub = new StandInServer(0, "AKSTANDIN");
  }

  @After
  public void stopStandIn() {
    stub.stop();
  }
}
