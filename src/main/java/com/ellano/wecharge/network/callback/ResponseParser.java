/*
 * Holds the fields of the last reply parsed. JsonCallback calls parse once per response and then
 * reads code, message and data through the getters, so one parser reflects one reply at a time.
 */
package com.ellano.wecharge.network.callback;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/**
 * Reads the server envelope {"code": int, "message": String, "data": any}. The request succeeded
 * when code is 200.
 */
public class ResponseParser {

    public static final int CODE_SUCCESS = 200;
    /** The message before any reply was read, e.g. after a network failure. */
    static final String NO_REPLY_MESSAGE = "网络连接失败，请检查网络连接后重试";

    /**
     * Until the first parse the code is -1 and the message is the no-reply text, so a request that
     * failed before any reply still has a message.
     */
    private int code = -1;
    private String message = NO_REPLY_MESSAGE;
    private JsonElement data;

    /**
     * Parses the body. A body that is not a JSON object leaves code -1 and no data.
     */
    public void parse(String body) {
        // All three fields are reset, so a reused parser keeps nothing from the previous reply. A
        // reply without a message then gives null, not the no-reply text.
        code = -1;
        message = null;
        data = null;
        JsonElement root = new JsonParser().parse(body);
        if (!root.isJsonObject()) {
            return;
        }
        JsonObject object = root.getAsJsonObject();
        // A missing or JSON-null field keeps its reset value. A code that is not numeric makes
        // getAsInt throw.
        if (object.has("code") && !object.get("code").isJsonNull()) {
            code = object.get("code").getAsInt();
        }
        if (object.has("message") && !object.get("message").isJsonNull()) {
            message = object.get("message").getAsString();
        }
        if (object.has("data") && !object.get("data").isJsonNull()) {
            data = object.get("data");
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    /**
     * The JSON text of data, or null when the reply has none.
     */
    public String getData() {
        // For {"code":200,"data":{"id":1}}, this returns the text {"id":1}.
        return data == null ? null : data.toString();
    }

    /**
     * data converted to the given type, or null when the reply has none.
     */
    public <T> T getData(Type type) {
        // A new Gson is created for each call, and the conversion uses the exact type passed in,
        // including generic types.
        return data == null ? null : new Gson().<T>fromJson(data, type);
    }
}
