/*
 * Builds a multipart/form-data POST body by streaming text fields, then files, into the output,
 * each part opened by the same fixed boundary that getBodyContentType announces. Callers add files
 * with addFile before the request is sent. writeTo then writes every param as a field, each file
 * part in the order added, and finally the closing boundary. bytesWritten counts only file
 * content, so reading it during writeTo shows how much file data has gone out.
 */
package com.app.net;

import com.android.volley.Request.Method;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

public class MultipartRequest extends BaseRequest {

    private ArrayList<FilePart> files;
    /**
     * Counts file payload bytes only; part headers, boundaries and field text are never added to
     * it.
     */
    private long bytesWritten;

    public MultipartRequest(String url, Map<String, String> params, RequestCallback listener) {
        super(Method.POST, url, params, listener);
        files = new ArrayList<>(1);
    }

    private void writeFile(OutputStream out, FilePart filePart) throws IOException {
        File file = filePart.file;
        // A null or nonexistent file is skipped whole, with no part headers, so the body simply
        // lacks that part.
        if (file != null && file.exists()) {
            out.write("--".getBytes());
            out.write("----WebKitFormBoundary7MA4YWxkTrZu0gW".getBytes());
            out.write("\r\n".getBytes());
            out.write("Content-Disposition: form-data; name=\"".getBytes());
            out.write(filePart.name.getBytes());
            out.write(("\"; filename=\"").getBytes());
            // An empty or null fileName falls back to the file's own name; for example, a File at
            // /tmp/a.jpg gives filename="a.jpg".
            if (filePart.fileName != null && filePart.fileName.length() > 0) {
                out.write(filePart.fileName.getBytes());
            } else
                out.write(file.getName().getBytes());
            out.write("\"\r\n".getBytes());
            out.write("Content-Type: ".getBytes());
            out.write(filePart.contentType.getBytes());
            out.write("\r\n\r\n".getBytes());
            InputStream in = new FileInputStream(file);
            try {
                int bytes;
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks and adds each chunk's actual length to the running
                // count, so a short final read is counted exactly.
                while ((bytes = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytes);
                    bytesWritten += bytes;
                }
            } finally {
                in.close();
            }
            // This CRLF ends the file content before the next boundary line or the footer.
            out.write("\r\n".getBytes());
        }
    }

    private void writeField(OutputStream out, String key, String value) throws IOException {
        out.write("--".getBytes());
        out.write("----WebKitFormBoundary7MA4YWxkTrZu0gW".getBytes());
        out.write("\r\n".getBytes());
        out.write("Content-Disposition: form-data; name=\"".getBytes());
        // A null key or value writes nothing between the quotes or after the blank line, rather
        // than the text "null".
        if (key != null) out.write(key.getBytes());
        out.write("\"\r\n\r\n".getBytes());
        if (value != null) out.write(value.getBytes());
        out.write("\r\n".getBytes());
    }


    private void writeFooter(OutputStream out) throws IOException {
        out.write("--".getBytes());
        out.write("----WebKitFormBoundary7MA4YWxkTrZu0gW".getBytes());
        // The closing delimiter is the boundary with "--" both before and after it.
        out.write("--".getBytes());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                writeField(out, entry.getKey(), entry.getValue());
            }
        }
        // The count restarts on every writeTo call, after the fields are written, so it reflects
        // only this call's file bytes.
        bytesWritten = 0;
        for (FilePart filePart : files) {
            writeFile(out, filePart);
        }
        writeFooter(out);
    }

    public void addFile(String name, String contentType, String fileName, File file) {
        files.add(new FilePart(name, contentType, fileName, file));
    }

    @Override
    public String getBodyContentType() {
        // Must match the boundary written before each part, or the receiver cannot split the body.
        return "multipart/form-data; boundary=" + "----WebKitFormBoundary7MA4YWxkTrZu0gW";
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public static class FilePart {

        public String name;
        public String contentType;
        public String fileName;
        public File file;

        public FilePart(String name, String contentType, String fileName, File file) {
            this.name = name;
            this.contentType = contentType;
            this.fileName = fileName;
            this.file = file;
        }

    }

}
