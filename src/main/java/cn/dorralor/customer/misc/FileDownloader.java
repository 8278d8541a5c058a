package cn.dorralor.customer.misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url into a file on the thread that runs it; onResult gets the file when done, or an
 * error message on failure or cancel.
 */
public abstract class FileDownloader implements Runnable {
    private final String url;
    private final File file;
    private volatile boolean cancelled;
    // 0 until the server tells the length
    public volatile long contentLength;
    public volatile long downloadedBytes;

    public FileDownloader(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public void cancel() {
        cancelled = true;
    }

    // Called once, on the download thread, with a File or a String message
    protected abstract void onResult(Object result);

    @Override
    public void run() {
        Object result;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            long length = conn.getContentLength();
            if (length > 0) {
                contentLength = length;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int bytes;
                while (!cancelled && (bytes = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytes);
                    downloadedBytes += bytes;
                }
            } finally {
                out.close();
                in.close();
            }
            result = cancelled ? "下载已取消" : file;
        } catch (IOException e) {
            result = "下载失败：" + e.getMessage();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        onResult(result);
    }
}
