/*
 * Holds one store parsed from a server JSON object. Text fields come from optString, so missing
 * keys give an empty string; the coordinates fall back to fixed defaults, and the image list is
 * parsed from the img_json string.
 */
package cn.dorralor.customer.shop;

import cn.dorralor.customer.misc.MiscUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class ShopInfo implements Serializable {

    public String id;
    public String name;
    double longitude;
    double latitude;
    public String province;
    public String city;
    public String area;
    public String address;
    public String icertificateId;
    public String formattedMoney;// sxmoney / 100，保留两位小数
    public String boss;
    public String storeBoss;
    public ArrayList<String> images = new ArrayList<>();

    public ShopInfo(JSONObject shopJson) {
        id = shopJson.optString("id");
        name = shopJson.optString("name");
        // The defaults apply when the key is missing or its value is not a number.
        longitude = shopJson.optDouble("longitude", 102.726103851);
        latitude = shopJson.optDouble("latitude", 25.04443635);
        province = shopJson.optString("province");
        city = shopJson.optString("city");
        area = shopJson.optString("area");
        address = shopJson.optString("address");
        icertificateId = shopJson.optString("icertificate_id");
        // sxmoney is treated as hundredths: 12345 becomes "123.45", and a missing value reads as 0
        // and gives "0.00".
        formattedMoney = String.format("%.2f", shopJson.optInt("sxmoney") / 100.0);
        boss = shopJson.optString("boss");
        storeBoss = shopJson.optString("store_boss");
        images = MiscUtils.parseImageList(shopJson.optString("img_json"));
    }
}
