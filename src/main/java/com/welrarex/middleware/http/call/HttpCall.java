/*
 * Base for one server request. Each subclass builds and sends its request in execute, and the
 * shared httpRequestCallback parses the reply into the getClassT type. Failures go to onError; on
 * success onResponse runs, followed by any chained next call. checkToken reads the stored token
 * and its expiry. When a new token is needed, it runs a TokenHttpCall with this call as next, so
 * the request is sent again once the token is saved.
 */
package com.welrarex.middleware.http.call;

import android.text.TextUtils;

import com.welrarex.middleware.RequestType;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.http.HttpResult;
import com.welrarex.middleware.http.ImageUploader;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.storage.MmkvStore;
import com.welrarex.middleware.utils.JsonUtil;

import java.util.Map;

import okhttp3.RequestBody;

public abstract class HttpCall<T extends OsBaseResult, Callback> {
    public enum ErrorType{
        JsonSyntax,//json解析出错
        NotOk,//请求结果ok为false
        Network,//网络问题
        Token,//token出错
        Inconsistent//类型不一致
    }
    /**
     * Must be set through setHttpCallback before execute, because most subclasses call it without
     * a null check.
     */
    protected Callback callback;
    /**
     * Executed only after this call's onResponse succeeds. TokenHttpCall uses it to rerun the call
     * that was waiting for a token.
     */
    protected HttpCall<?,?> next;

    public abstract void execute();

    public abstract void onResponse(T result);
    
    public abstract void onError(ErrorType error);

    public final void post(String url, RequestBody body){
        ImageUploader.getInstance().post(url,body, httpRequestCallback, null);
    }

    public void setHttpCallback(Callback httpCallback) {
        this.callback = httpCallback;
    }

    public HttpCall<?,?> setNext(HttpCall<?,?> next) {
        this.next = next;
        return this;
    }

    protected final String getToken() {
        return  MmkvStore.getString("TOKEN");
    }

    /**
     * Returns true when a usable token is stored. Otherwise it starts a token request and returns
     * false, so execute must skip sending. This call is then executed again once the token is
     * saved, or gets onError(Token) if the token request fails.
     */
    protected boolean checkToken() {
        boolean needToken = false;
        // TOKEN_TIME is stored in milliseconds by TokenHttpCall. An expired token is removed so
        // getToken cannot hand it out.
        if (System.currentTimeMillis() > MmkvStore.getLong("TOKEN_TIME")) {
            MmkvStore.remove("TOKEN");
            needToken = true;
        } else if (TextUtils.isEmpty(MmkvStore.getString("TOKEN"))) {
            needToken = true;
        }
        if (needToken){
            TokenHttpCall call = new TokenHttpCall();
            call.setNext(this);
            call.execute();
            return false;
        }
        return true;
    }

    // hides access tokens before the text goes to the log
    private static String maskToken(String text) {
        if (text == null) {
            return null;
        }
        // Masks JSON "token":"…" values and token= query parameters up to the next &. For example,
        // a=1&token=abc&b=2 becomes a=1&token=***&b=2.
        return text.replaceAll("(\"token\"\\s*:\\s*\")[^\"]*", "$1***").replaceAll("(token=)[^&]*", "$1***");
    }

    protected final com.welrarex.middleware.http.Callback<String> httpRequestCallback = new com.welrarex.middleware.http.Callback() {
        public void parseResponse (String response, RequestType action) {
            LogcatManager.printLogcat("%s %s, action=%s", HttpCall.this.getClass().getSimpleName(), maskToken(response), action);
            T result = JsonUtil.fromJson(response, getClassT());
            // A null result means the reply could not be parsed into the getClassT type.
            if (result == null){
                onError(ErrorType.JsonSyntax);
                return;
            }
            if (!result.ok) {
                // An expired-token message fetches a fresh token and re-executes this call as its
                // next, and onError is not called.
                if ("token过期".equals(result.msg)) {
                    TokenHttpCall call = new TokenHttpCall();
                    call.setNext(HttpCall.this);
                    call.execute();
                }else {
                    if (!TextUtils.isEmpty(result.msg) && result.msg.contains("类型不一致")){
                        onError(ErrorType.Inconsistent);
                    }else {
                        onError(ErrorType.NotOk);
                    }
                }
            }  else {
                HttpCall.this.onResponse(result);
                // The chain continues only on success, after onResponse has run.
                if(next!=null){
                    next.execute();
                }
            }
        }
        @Override
        public void onResponse(Object response, RequestType action, Map header) {
            parseResponse((String) response, action);
        }

        @Override
        public void onFailure(String url, RequestType action, HttpResult result) {
            // Any transport failure is reported as a Network error, then the URL is logged with
            // its token masked.
            onError(ErrorType.Network);
            LogcatManager.printLogcat("%s Failure url=%s, action=%s", HttpCall.this.getClass().getSimpleName(), maskToken(url), action);
        }
    };
    public abstract Class<T> getClassT();

}
