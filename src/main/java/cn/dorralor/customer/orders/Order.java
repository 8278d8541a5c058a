/*
 * Builds one order from a JSON object taken from the server, reading each field from its
 * snake_case key with optString, so a missing key gives an empty string rather than null. The only
 * exceptions are is_pass, which falls back to "wait", and orderSafe, which comes from the first
 * entry of the "ordersafe" array. The class is Serializable and so is OrderSafe, because the whole
 * object graph must serialize together.
 */
package cn.dorralor.customer.orders;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Order implements Serializable {

    public String id;
    // 关联商品ID
    public String productId;
    // 关联门店ID
    public String storeId;
    // 关联用户id
    public String userId;

    // 审核状态，默认wait
    public String isPass;

    // 订单用户姓名
    public String clientName;
    // 订单电话
    public String clientTel;
    // 话机IMEI码
    public String telImei;
    // 电话信息
    public String phoneInfo;

    // 身份证
    public String idcardNo;
    // 身份证正面照
    public String idcardFront;
    // 身份证反面照
    public String idcardBack;
    // 话机照片1
    public String phoneImage1;
    // 话机照片2
    public String phoneImage2;
    // 话机照片3
    public String phoneImage3;
    // 话机IMEI码照片
    public String phoneImageImei;
    // 话机拨号视频
    public String phoneVideo;

    // 商品图片
    public String mainImage;

    // 正常价格
    public String price;
    // 优惠价格
    public String salePrice;

    /**
     * Holds the first element of "ordersafe" and stays null when that array is missing or empty,
     * so callers must null-check it.
     */
    public OrderSafe orderSafe;

    public Order(JSONObject orderJson) {
        id = orderJson.optString("id");
        productId = orderJson.optString("product_id");
        storeId = orderJson.optString("store_id");
        userId = orderJson.optString("user_id");

        isPass = orderJson.optString("is_pass", "wait");

        clientName = orderJson.optString("client_name");
        clientTel = orderJson.optString("client_tel");
        telImei = orderJson.optString("tel_imei");
        phoneInfo = orderJson.optString("phone_info");

        idcardNo = orderJson.optString("idcard_no");
        idcardFront = orderJson.optString("idcard_zm");
        idcardBack = orderJson.optString("idcard_fm");
        phoneImage1 = orderJson.optString("phone_image_1");
        phoneImage2 = orderJson.optString("phone_image_2");
        phoneImage3 = orderJson.optString("phone_image_3");
        phoneImageImei = orderJson.optString("phone_image_imei");
        phoneVideo = orderJson.optString("phone_video");

        mainImage = orderJson.optString("main_img");

        price = orderJson.optString("price");
        salePrice = orderJson.optString("sale_price");

        // optJSONArray gives null both when the key is absent and when its value is not an array,
        // which is why the null check comes first.
        JSONArray safe = orderJson.optJSONArray("ordersafe");
        if (safe != null && safe.length() > 0)
            orderSafe = new OrderSafe(safe.optJSONObject(0));
    }
}
