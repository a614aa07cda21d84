/*
 * Turns plain text into a TextView label whose chosen substrings act as click links, drawn in the
 * label's own text color without underline. Callers build LinkSpec values with createLink and pass
 * them to setLinkText, which builds the spannable and enables link clicks on the view.
 */
package cn.m4399.operate.account.onekey.wo;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ViewUtils;

class SpanHelper {
    private final TextView textView;

    SpanHelper(TextView label) {
        this.textView = label;
    }

    void setLinkText(String text, LinkSpec... links) {
        textView.setText(buildSpannable(text, links));
        // ClickableSpan only receives taps when the view uses LinkMovementMethod; the transparent
        // highlight hides the pressed-link background.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    static LinkSpec createLink(String text, View.OnClickListener listener) {
        return new LinkSpec(text, listener);
    }

    private SpannableStringBuilder buildSpannable(String text, LinkSpec... links) {
        SpannableStringBuilder spb;
        try {
            spb = new SpannableStringBuilder(text);
            int position;
            for (LinkSpec link : links) {
                // Only the first occurrence is linked. For the text "Agree to Privacy Terms" and
                // the link "Privacy Terms", position is 9 and the span covers 9 to 22.
                position = text.indexOf(link.text);
                spb.setSpan(
                    createClickableSpan(link.listener),
                                position, position + link.text.length(),
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Exception e) {
            // A link text that is absent gives position -1, setSpan throws, and the whole label
            // falls back to plain text with none of the links.
            e.printStackTrace();
            // Fall back to simple text.
            spb = new SpannableStringBuilder(text);
        }
        return spb;
    }

    private ClickableSpan createClickableSpan(final View.OnClickListener listener) {
        return new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                listener.onClick(view);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(ViewUtils.getTextColor(textView));
            }
        };
    }

    static class LinkSpec {
        View.OnClickListener listener;
        String text;

        LinkSpec(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }
}
