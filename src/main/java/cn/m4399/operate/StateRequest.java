package cn.m4399.operate;

/**
 * Asks whether the signed-in user's floating ball is to be locked on a pending message: succeeds
 * when result.locked is 1.
 */
class StateRequest {
    private static final String URL = "https://m.api.example/openapiv2/message-lockState.html";

    void fetch(final Callback<Void> callback) {
        MessageRequest.post(URL, MessageRequest.userParams(), new Callback<JsonResponse>() {
            @Override
            public void onResult(Response2<JsonResponse> response) {
                // The answer is locked only if the request succeeded and "locked" is 1. A missing
                // field reads as 0, which means not locked.
                boolean locked = response.isSuccess() && response.getData().getJson().optInt("locked") == 1;
                // The code and message pass through unchanged, but success means locked, so an
                // unlocked answer arrives as a failure.
                callback.onResult(new Response2<Void>(response.getCode(), locked, response.getMessage()));
            }
        });
    }
}
