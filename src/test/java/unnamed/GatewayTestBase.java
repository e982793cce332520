package unnamed;

import org.junit.After;

import stub.Gateway;

/** The test classes that drive the program against the stand-in gateway: each test's gateway is stopped after it. */
public abstract class GatewayTestBase {

    /** The stand-in gateway the test started. */
    protected Gateway gw;

    @After
    public void stop() {
        // A test that never started a gateway leaves gw null, and then nothing is stopped.
        if (gw != null) {
            gw.stop();
        }
    }
}
