package com.elvaren.fanggo.wxapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.elvaren.fanggo.FanggoApplication;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 分享到微信. The result comes back to WXEntryActivity, which broadcasts the share-result actions.
 */
public class SendToWX {
    /** 微信缩略图上限 32K */
    private static final int THUMB_MAX_BYTES = 32 * 1024;
    /** 缩略图最长边 */
    private static final int THUMB_SIZE = 120;

    private IWXAPI m_WxApi;

    public SendToWX(Context context) {
        m_WxApi = WXAPIFactory.createWXAPI(context, FanggoApplication.WX_APP_ID);
        m_WxApi.registerApp(FanggoApplication.WX_APP_ID);
    }

    /**
     * 微信已安装且版本支持分享到朋友圈
     */
    public boolean checkWX() {
        return m_WxApi.isWXAppInstalled() && m_WxApi.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT;
    }

    /**
     * 分享网页
     * @param toTimeline true 朋友圈, false 好友
     */
    public void sendWebPage(Bitmap thumb, String url, String title, String description, boolean toTimeline) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        msg.thumbData = toThumbData(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        m_WxApi.sendReq(req);
    }

    /**
     * Scales the longer side down to THUMB_SIZE and lowers the JPEG quality until the data is under
     * 32K. The caller's bitmap is not recycled: it may still be shown or cached.
     */
    private byte[] toThumbData(Bitmap thumb) {
        Bitmap bmp = thumb;
        int max = Math.max(thumb.getWidth(), thumb.getHeight());
        if (max > THUMB_SIZE) {
            bmp = Bitmap.createScaledBitmap(thumb, thumb.getWidth() * THUMB_SIZE / max,
                    thumb.getHeight() * THUMB_SIZE / max, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > THUMB_MAX_BYTES && quality > 10) {
            out.reset();
            quality -= 20;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }
}
