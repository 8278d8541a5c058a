package cn.dorralor.customer.net;

/**
 * Upload callbacks, called on the main thread.
 */
public interface UploadListener {

    // Share of the file sent so far, 0..1
    void onProgress(double progress);

    // The server's url, or null on failure or cancel; called once
    void onComplete(String url);
}
