/*
 * Encodes one remote call as the JSON body that RpcTransport posts: the call id, the operation
 * name and the argument array, followed by any extras handed over through store before load runs.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * One remote call as a JSON object: {"id", "operationType", "requestData": [arguments], and any
 * stored extras}, sent as UTF-8 bytes.
 */
public class RpcRequest implements PayloadCodec {
    private final int id;
    private final String operationType;
    private final Object[] args;
    private Map<String, Object> extras;

    public RpcRequest(int id, String operationType, Object[] args) {
        this.id = id;
        this.operationType = operationType;
        this.args = args;
    }

    @Override
    public void store(Map<String, Object> extras) {
        // Keeps the map itself, so entries added to it before load still appear in the body.
        this.extras = extras;
    }

    @Override
    public byte[] load() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("operationType", operationType);
            JSONArray data = new JSONArray();
            if (args != null) {
                for (Object arg : args) {
                    // A null argument becomes JSON null, so the array keeps one slot per argument;
                    // for example, args {"a", null} give ["a",null].
                    data.put(arg == null ? JSONObject.NULL : JSONObject.wrap(arg));
                }
            }
            json.put("requestData", data);
            if (extras != null) {
                for (Map.Entry<String, Object> entry : extras.entrySet()) {
                    // Extras are written last, so an extra named id, operationType or requestData
                    // replaces the value set above.
                    json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
                }
            }
            return json.toString().getBytes(Charset.forName("UTF-8"));
        } catch (JSONException e) {
            throw new RpcException(RpcTransport.CODE_ENCODE, e.getMessage(), e);
        }
    }
}
