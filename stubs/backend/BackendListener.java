/*
 * Starts the stand-in backend (Backend) and outside services (outside.Outside) when a test run
 * begins, so that `mvn test` and the start command need no other server.
 */
package backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class BackendListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        Backend.start();
        outside.Outside.start();
    }
}
