/*
 * Collects fields, files, headers, URL and tag in insertion-ordered maps. prepare turns them into
 * an okhttp POST Request, and build wraps that Request in an ApiRequest with a new Call. The order
 * is: fill the maps and setUrl, prepare, then build. Changes made after prepare reach the request
 * only when prepare or prepareRetry runs again. getParams exposes the live field map, so fields
 * added through it are sent too.
 */
package com.ellano.wecharge.network.request;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builder of one POST request: form fields (multipart when a file is added), URL, headers and tag.
 * A null value is kept as "" (in the fields, and so in what ApiClient signs, and in the headers),
 * as ApiClient does for a missing token.
 */
public class RequestParams {

    /**
     * Shared by all instances, so the first id is 1 and each new RequestParams takes the next one.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /**
     * The LinkedHashMap keeps fields in put order. Putting an existing key replaces its value but
     * keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>() {
        @Override
        public String put(String key, String value) {
            return super.put(key, value == null ? "" : value);
        }
    };
    /**
     * There is one entry per field name, so a second addFile for the same field replaces the
     * first.
     */
    private final Map<String, FileEntry> files = new LinkedHashMap<String, FileEntry>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final int id = NEXT_ID.incrementAndGet();
    private String url;
    private Object tag;
    private Request request;

    private static class FileEntry {
        final String fileName;
        final File file;

        FileEntry(String fileName, File file) {
            this.fileName = fileName;
            this.file = file;
        }
    }

    public RequestParams put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public RequestParams addFile(String field, String fileName, File file) {
        files.put(field, new FileEntry(fileName, file));
        return this;
    }

    public RequestParams setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The live field map; ApiClient adds the signed common fields to it.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers.clear();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // setHeaders replaces all earlier headers. Headers.of rejects null values, so a null
            // value is stored as "".
            this.headers.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Builds the okhttp Request from the current URL, fields, files and headers.
     */
    public void prepare() {
        RequestBody body;
        // With no files the body is a url-encoded form. For example, put("a","1") and
        // put("b",null) send a=1&b=.
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            body = form.build();
        } else {
            // Any file switches the whole body to multipart/form-data. All text fields come first,
            // then each file as application/octet-stream under its field name and file name.
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                multipart.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, FileEntry> entry : files.entrySet()) {
                FileEntry fileEntry = entry.getValue();
                multipart.addFormDataPart(entry.getKey(), fileEntry.fileName,
                        RequestBody.create(MediaType.parse("application/octet-stream"), fileEntry.file));
            }
            body = multipart.build();
        }
        // Request.Builder rejects a null URL, so setUrl must come before prepare.
        request = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .tag(tag)
                .post(body)
                .build();
    }

    /**
     * Prepares the request again for a send that follows the key fetch: the headers now carry the
     * signature made with the fetched key.
     */
    public void prepareRetry() {
        prepare();
    }

    public ApiRequest build() {
        // Wraps the request from the last prepare, or null before any prepare. Each call creates a
        // new Call.
        return new ApiRequest(this, request);
    }
}
