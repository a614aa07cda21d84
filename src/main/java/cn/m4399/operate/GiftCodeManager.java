package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.Nullable;

/**
 * The exclusive module's gifts: their pages, and the gift codes players use.
 */
public class GiftCodeManager extends ExclusiveItems {
    private static final String CODE_URL = "https://m.sdk-api.example/openapiv2/exclusive-gift-code.html";

    /**
     * One shared instance holds the gifts for the whole process.
     */
    private static final GiftCodeManager INSTANCE = new GiftCodeManager();

    public static GiftCodeManager getInstance() {
        return INSTANCE;
    }

    public boolean hasGifts() {
        return hasItems();
    }

    /**
     * Opens the gift in the game box, or its web page.
     */
    public void openGift(Activity activity, String id) {
        // The same id picks both the web page and the gift the game box opens.
        new ActionRouter().url(pageOf(id)).giftId(id).open(activity);
    }

    public void checkGiftCode(String id, String code, @Nullable OpeResultListener listener) {
        // Checks the code against CODE_URL. The result goes to listener when it is not null.
        checkCode(CODE_URL, id, code, listener);
    }
}
