package cn.dorralor.customer.net;

/**
 * URLs of the shop's API, all on one base URL. The base is a setting: the system property
 * "api.base", by default the API replacement on this machine; tests and the launcher call setBase.
 */
public class ApiEndpoints {
    public static String newestVersion;
    public static String searchStore;
    public static String storeById;
    public static String searchOrder;
    public static String orderById;
    public static String addOrder;
    public static String editOrder;
    public static String addOrderSafe;
    public static String editOrderSafe;
    public static String uploadImage;
    public static String uploadVideo;

    static {
        setBase(System.getProperty("api.base", "http://127.0.0.1:8090/"));
    }

    public static void setBase(String base) {
        newestVersion = base + "newestVersion";
        searchStore = base + "searchStore";
        storeById = base + "storeById";
        searchOrder = base + "searchOrder";
        orderById = base + "orderById";
        addOrder = base + "addOrder";
        editOrder = base + "editOrder";
        addOrderSafe = base + "addOrderSafe";
        editOrderSafe = base + "editOrderSafe";
        uploadImage = base + "uploadImage";
        uploadVideo = base + "uploadVideo";
    }
}
