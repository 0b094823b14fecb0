/*
 * Builds a multipart/form-data body by hand. getBodyContentType announces a boundary unique to the
 * request, and getBody writes every text param and then every file, each behind that boundary, and
 * ends with the closing boundary. Because the boundary is fixed for each instance, repeated
 * getBody calls produce bodies that match the announced type. The files are read from disk each
 * time the body is built.
 */
package com.calmemex.toymail.request;

import android.util.Log;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * An authenticated multipart/form-data POST: one text part per entry of params, one file part per
 * entry of files. Either map may be empty.
 */
public class MultipartRequest extends AuthenticatedRequest {
    private static final String CRLF = "\r\n";

    /**
     * A random UUID makes it unlikely that the boundary appears inside any part's content.
     */
    private final String mBoundary = "toymail-" + UUID.randomUUID();
    private final Map<String, File> mFiles;
    private final Map<String, String> mParams;

    public MultipartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
                            Map<String, File> files, Map<String, String> params) {
        // Both maps must be non-null; an empty one just adds no parts.
        super(Method.POST, url, listener, errorListener);
        mFiles = files;
        mParams = params;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> param : mParams.entrySet()) {
                // Each text part is a delimiter line, then a disposition line with the field name,
                // a blank line, the value and a line break.
                write(body, "--" + mBoundary + CRLF
                        + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + CRLF + CRLF
                        + param.getValue() + CRLF);
            }
            for (Map.Entry<String, File> file : mFiles.entrySet()) {
                write(body, "--" + mBoundary + CRLF
                        + "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"" + file.getValue().getName() + "\"" + CRLF
                        + "Content-Type: " + contentType(file.getValue().getName()) + CRLF + CRLF);
                InputStream in = new FileInputStream(file.getValue());
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        body.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                // Ends the file bytes so that the next delimiter starts on its own line.
                write(body, CRLF);
            }
            // The closing delimiter has two trailing dashes, marking the end of the parts.
            write(body, "--" + mBoundary + "--" + CRLF);
        } catch (IOException e) {
            Log.e("MultipartRequest", "The body couldn't be built", e);
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(String fileName) {
        String name = fileName.toLowerCase();
        // Matched on the lower-cased name, so "PIC.JPG" gives image/jpeg; any other name is sent
        // as generic bytes.
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".3gp")) {
            return "audio/3gpp";
        }
        return "application/octet-stream";
    }
}
