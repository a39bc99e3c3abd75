package com.bellatro.meets;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runner that points the app at the local server before any of the app's classes load
 * (Contacts reads {@code meets.server} once). A {@code -Dmeets.server=...} given on the command line is
 * kept, and then no server is started in-process.
 */
public class AppTestRunner extends RobolectricTestRunner {
    static {
        if (System.getProperty("meets.server") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("meets.server", "http://127.0.0.1:" + socket.getLocalPort() + "/");
                System.setProperty("meets.server.inprocess", "true");
            } catch (IOException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
