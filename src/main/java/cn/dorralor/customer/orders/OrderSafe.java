package cn.dorralor.customer.orders;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The repair claim filed on an order; every field is a string and is empty when its key is
 * missing.
 */
public class OrderSafe implements Serializable {

    // 身份证正面照
    String idcardFront;
    // 反面
    String idcardBack;
    // 话机照片
    String phoneImage;
    // 话机拨号视频
    String phoneVideo;
    // 申请状态
    String isPass;

    String id;
    String userId;
    String orderId;

    /**
     * optString gives "" for a missing key, so callers test for emptiness, never for null.
     */
    public OrderSafe(JSONObject orderSafeJson) {
        id = orderSafeJson.optString("id");
        idcardFront = orderSafeJson.optString("idcard_zm");
        idcardBack = orderSafeJson.optString("idcard_fm");
        phoneImage = orderSafeJson.optString("phone_image_1");
        phoneVideo = orderSafeJson.optString("phone_video");
        isPass = orderSafeJson.optString("is_pass");
        userId = orderSafeJson.optString("user_id");
        orderId = orderSafeJson.optString("order_id");
    }
}
