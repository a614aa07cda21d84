package cn.m4399.operate;

/**
 * The tid key and value last set by a command.
 */
final class TidConfig {
    /**
     * This is the single instance, so every caller reads and writes the same key and value.
     */
    private static final TidConfig instance = new TidConfig();
    String key;
    String value;

    static TidConfig getInstance() {
        return instance;
    }
}
