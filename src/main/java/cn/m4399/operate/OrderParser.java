package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderParser {
    // Rules for checking a json object.
    private final List<Rule> rules = new ArrayList<>();

    /**
     * Check a JSON object or a property of it no matter its key is existent.
     * Example:
     * <pre><code>
     * {
     *  result: 100
     * }
     * </code></pre>
     * <p>
     * Can check by {@code addExists("result")}.
     */
    public OrderParser addExists(String... path) {
        rules.add(new ExistsRule(path));
        return this;
    }

    /**
     * Check a JSON object or a property of it is NOT empty or NOT null.
     * Example:
     * <pre><code>
     * {
     *  result: null
     * }
     * </code></pre>
     * <p>
     * Can check by {@code addNotEmpty("result")} for the value {@code null} is considered as empty.
     */
    public OrderParser addNotEmpty(String... path) {
        rules.add(new NotEmptyRule(path));
        return this;
    }

    /**
     * Check a property of a JSON object is a kind of {@code type}.
     * Example:
     * <pre><code>
     * {
     *  result: 100
     * }
     * </code></pre>
     * Can check by {@code addType(Integer.class, "result")}.
     */
    public OrderParser addType(Class<?> type, String... path) {
        rules.add(new TypeRule(type, path));
        return this;
    }

    /**
     * Check a property of a JSON object and {@code object} is equal.
     * Example:
     * <pre><code>
     * {
     *  result: '100'
     * }
     * </code></pre>
     * Can check by {@code addValue(100, "result")}, it passes as `'100'.toString()` equals to `100.toString()`.
     */
    public OrderParser addValue(Object value, String... path) {
        rules.add(new ValueRule(value, path));
        return this;
    }

    /**
     * Start to compare a JSON is accordance with all rules.
     *
     * @param json JSON data
     * @return YES if it is accordance, otherwise NO
     */
    public boolean check(JSONObject json) {
        if (rules.size() > 0) {
            for (Rule rule : rules) {
                JSONObject entry = resolve(json, rule.path);
                if (null != entry) {
                    if (!rule.matches(entry)) {
                        Logger.logErrorMessage("Check '%s' not passed, expect %s",
                                Arrays.toString(rule.path), rule.getClass().getSimpleName());
                        return false;
                    }
                } else {
                    Logger.logErrorMessage("Retrieve '%s' on src failed", Arrays.toString(rule.path));
                    return false;
                }
            }
        }

        return true;
    }

    // Walks every path part but the last; the last one is the key a rule checks
    private JSONObject resolve(JSONObject src, String... path) {
        if (null != path && path.length > 0) {
            for (int i = 0; i < path.length - 1; i++) {
                if (null == src) {
                    return null;
                }
                src = src.optJSONObject(path[i]);
            }
            return src;
        } else {
            return null;
        }
    }

    private abstract static class Rule {
        final String[] path;

        Rule(String[] path) {
            this.path = path;
        }

        String getKey() {
            return path[path.length - 1];
        }

        abstract boolean matches(JSONObject src);
    }

    // Match path and type
    private static class TypeRule extends Rule {
        private final Class<?> type;

        TypeRule(Class<?> type, String[] path) {
            super(path);
            this.type = type;
        }

        @Override
        public boolean matches(JSONObject src) {
            Object entity = src.opt(getKey());
            return type.isInstance(entity);
        }
    }

    private static class ValueRule extends Rule {
        final Object value;

        ValueRule(Object value, String... path) {
            super(path);
            this.value = value;
        }

        @Override
        boolean matches(JSONObject src) {
            Object entity = src.opt(getKey());
            if (entity instanceof String) {
                return entity.equals(String.valueOf(value));
            } else {
                return (null == value && null == entity) || (null != value && value.equals(entity));
            }
        }
    }

    private static class NotEmptyRule extends Rule {

        NotEmptyRule(String[] path) {
            super(path);
        }

        @Override
        public boolean matches(JSONObject src) {
            Object tmp = src.opt(getKey());
            if (null == tmp || JSONObject.NULL == tmp) {
                return false;
            } else if (tmp instanceof String) {
                return !TextUtils.isEmpty(String.valueOf(tmp));
            } else if (tmp instanceof JSONArray) {
                return ((JSONArray) tmp).length() > 0;
            }

            return true;
        }
    }

    private static class ExistsRule extends Rule {
        ExistsRule(String[] path) {
            super(path);
        }

        @Override
        public boolean matches(JSONObject src) {
            // Requires exists
            return null != src.opt(getKey());
        }
    }
}
