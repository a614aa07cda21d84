/*
 * Turns a result string of "key={value}" entries joined by ";" into a map from key to value. If
 * parsing throws for any reason, the error is reported and parseResult returns a fallback map.
 * That map holds the status and memo taken from n, with an empty result.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

public final class ResultParser {
    public static final String MEMO = "memo";
    public static final String RESULT = "result";
    public static final String RESULT_STATUS = "resultStatus";

    private static Map<String, String> canceledResultMap() {
        com.alipay.sdk.app.n status = com.alipay.sdk.app.n.a(com.alipay.sdk.app.n.CANCELED.a);
        Map<String, String> map = new HashMap<>();
        map.put(RESULT_STATUS, Integer.toString(status.a));
        map.put(MEMO, status.b);
        map.put(RESULT, "");
        return map;
    }

    private static Map<String, String> parseResultList(String result) {
        String[] entries = result.split(";");
        Map<String, String> map = new HashMap<>();
        int i = entries.length;
        for (int j = 0; j < i; j++) {
            String entry = entries[j];
            // The key is the text before the first "={", and the value runs from after "key={" to
            // the entry's last "}". For "a={1};b={}" this yields a→1 and b→empty. An entry without
            // "={" throws, which sends parseResult to the fallback, and a ";" inside a value
            // splits it into separate entries.
            map.put(entry.substring(0, entry.indexOf("={")), entry.substring(entry.indexOf(entry.substring(0, entry.indexOf("={")) + "={") + (entry.substring(0, entry.indexOf("={")) + "={").length(), entry.lastIndexOf("}")));
        }
        return map;
    }

    private static String extractValue(String text, String key) {
        String str = key + "={";
        // Takes the value of key from the whole text, up to the last "}" anywhere in text.
        return text.substring(text.indexOf(str) + str.length(), text.lastIndexOf("}"));
    }

    public static Map<String, String> parseResult(String result) {
        com.alipay.sdk.app.n status = com.alipay.sdk.app.n.a(com.alipay.sdk.app.n.CANCELED.a);
        Map<String, String> canceled = new HashMap<>();
        canceled.put(RESULT_STATUS, Integer.toString(status.a));
        canceled.put(MEMO, status.b);
        canceled.put(RESULT, "");
        Map<String, String> map = canceled;
        try {
            map = parseResultList(result);
        } catch (Throwable throwable) {
            ErrorReporter.report("biz", "FormatResultEx", throwable);
        }
        return map;
    }
}
