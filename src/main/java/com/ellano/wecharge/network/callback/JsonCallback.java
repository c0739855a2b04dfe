/*
 * parseNetworkResponse reads the body once, hands it to the ResponseParser, and picks the result
 * type from the subclass's type argument. The parser keeps that reply's code, message and data,
 * and the getters read whichever reply it parsed last. Because the parser is passed in, callbacks
 * that share one parser all see the most recent reply.
 */
package com.ellano.wecharge.network.callback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Callback for the server's JSON envelope. JsonCallback<String> receives the whole body; any other
 * T receives data converted by Gson. isSuccess/getCode/getMessage/getData describe the last reply.
 * Each hook has two names (onBefore/onRequest, onError/onFailure, onResponse/onSuccess): the first
 * calls the second, so a subclass may override either.
 */
public abstract class JsonCallback<T> extends RequestCallback<T> {

    private final ResponseParser parser;

    public JsonCallback(ResponseParser parser) {
        this.parser = parser;
    }

    @Override
    public void onBefore(Request request, int id) {
        onRequest(request, id);
    }

    public void onRequest(Request request, int id) {
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        onFailure(call, e, id);
    }

    public void onFailure(Call call, Exception e, int id) {
    }

    @Override
    public void onResponse(T response, int id) {
        onSuccess(response, id);
    }

    public void onSuccess(T response, int id) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public T parseNetworkResponse(Response response, int id) throws Exception {
        // A body can be read only once, so the text is kept for both the parser and the String
        // case.
        String body = response.body().string();
        // Parsing comes first, so isSuccess and getCode are set even when T is String.
        parser.parse(body);
        Type type = getResponseType();
        if (type == String.class) {
            return (T) body;
        }
        // For new JsonCallback<User>(parser) {...} and {"code":200,"data":{...}}, Gson converts
        // data to User. A reply with no data gives null.
        return parser.getData(type);
    }

    /**
     * T as written by the subclass (new JsonCallback<Entity>(...) {...}).
     */
    private Type getResponseType() {
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            return ((ParameterizedType) superclass).getActualTypeArguments()[0];
        }
        // When the direct superclass is not parameterized, for example in a subclass of a named
        // subclass, the whole body is returned as String.
        return String.class;
    }

    public boolean isSuccess() {
        return parser.isSuccess();
    }

    public int getCode() {
        return parser.getCode();
    }

    public int getErrorCode() {
        return getCode();
    }

    /**
     * The server's message; the network failure text when no reply was read.
     */
    public String getMessage() {
        return parser.getMessage();
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public String getData() {
        return parser.getData();
    }
}
