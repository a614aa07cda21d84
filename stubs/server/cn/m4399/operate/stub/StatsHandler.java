package cn.m4399.operate.stub;

import java.io.IOException;

/**
 * Stand-in server for the stats beacon /c.jpg, for tests and the example only. A beacon names an
 * event (event) or a mark (mark) with the game (game_key) and device (udid); a complete one is
 * answered with a one-pixel GIF, as a beacon image, an incomplete one with 400.
 */
final class StatsHandler implements StubHandler {
    // The smallest GIF: one transparent pixel.
    private static final byte[] PIXEL = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, '!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

    @Override
    public String[] paths() {
        return new String[]{"/c.jpg"};
    }

    @Override
    public void handle(StubExchange ex) throws IOException {
        boolean named = !ex.param("event").isEmpty() || !ex.param("mark").isEmpty();
        if (!named || ex.param("udid").isEmpty() || ex.param("sdk_version").isEmpty()) {
            ex.replyStatus(400, "a beacon needs event or mark, udid and sdk_version");
            return;
        }
        ex.send(200, "image/gif", PIXEL);
    }
}
