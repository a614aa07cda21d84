package cn.m4399.operate;

/**
 * The latest announcement of the game for the signed-in user: result.time (which tells one from
 * another), title, content and url.
 */
class AnnouncementRequest {
    private static final String URL = "https://m.api.example/openapiv2/announcement-latest.html";

    void fetch(Callback<JsonResponse> callback) {
        // User parameters are sent, so the answer is the announcement for the signed-in user.
        MessageRequest.post(URL, MessageRequest.userParams(), callback);
    }
}
