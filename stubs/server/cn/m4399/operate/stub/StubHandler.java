package cn.m4399.operate.stub;

import java.io.IOException;

/**
 * Stand-in server: one concern (a group of endpoints) of the remote servers. Register an
 * implementation in StubServer.HANDLERS.
 */
public interface StubHandler {

    /**
     * The exact request paths this handler answers, e.g. "/openapi/oauth.html".
     */
    String[] paths();

    /**
     * Answers one request; exactly one reply method of ex must be called.
     */
    void handle(StubExchange ex) throws IOException;
}
