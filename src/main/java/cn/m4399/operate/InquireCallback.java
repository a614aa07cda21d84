/*
 * Receives the result of the order query started by AcDisplayWebClient. It converts the result to
 * a pay status for the dialog's callback, then dismisses the dialog and destroys its web view.
 */
package cn.m4399.operate;

class InquireCallback implements Callback<Void> {
    final AcDisplayWebClient client;

    InquireCallback(AcDisplayWebClient client) {
        this.client = client;
    }

    @Override
    public void onResult(Response2<Void> response) {
        client.dialog.callback.onResult(client.dialog.channel.toStatus(response));
        client.dialog.dismiss();
        client.dialog.webView.destroy();
    }
}
