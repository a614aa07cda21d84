/*
 * Extends the default HTTP redirect decision. Each check increments redirectCount, and when the
 * default handler declines, a 301 or 302 is still followed while the count is below five. From the
 * fifth check on, the default answer stands alone. The count is kept on the instance and is only
 * incremented here.
 */
package cn.m4399.operate;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

final class RedirectLimitHandler extends DefaultRedirectHandler {
    final SingletonHttpClient owner;
    int redirectCount;

    RedirectLimitHandler(SingletonHttpClient owner) {
        this.owner = owner;
    }

    @Override
    public final boolean isRedirectRequested(HttpResponse response, HttpContext context) {
        redirectCount += 1;
        boolean shouldRedirect = super.isRedirectRequested(response, context);
        if (!shouldRedirect && redirectCount < 5) {
            // Also follow 301/302 refused by the default handler, while fewer than five checks were made
            final int code = response.getStatusLine().getStatusCode();
            shouldRedirect = code == 301 || code == 302;
        }
        return shouldRedirect;
    }
}
