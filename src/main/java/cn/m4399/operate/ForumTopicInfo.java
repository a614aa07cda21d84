package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A link sent by the server: a web url with its text, and the forum (game id) and topic that the
 * game-box app opens instead when it is installed.
 */
public class ForumTopicInfo {
    public String url = "";
    public String text = "";
    public String title = "";
    public int gameId;
    public int routeTarget;

    /**
     * A null json leaves the fields at "" and 0. Missing keys also give "" and 0.
     */
    void parseJson(JSONObject json) {
        if (json == null) {
            return;
        }
        url = json.optString("url");
        text = json.optString("text");
        // A link without its own title shows its text.
        title = json.optString("title", text);
        gameId = json.optInt("game_id");
        routeTarget = json.optInt("route_target");
    }
}
