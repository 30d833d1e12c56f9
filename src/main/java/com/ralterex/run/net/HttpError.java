/*
 * Builds error records that carry a status code, a message and a raw response. Codes map to
 * messages, which are read from the httperror.js resource into a static map on the first lookup. A
 * code with no entry falls back to the message for "0". The exception overloads treat that message
 * as a format pattern and fill its %s with a fixed busy-network text, keeping the exception's own
 * message as the response. toString renders the record as JSON.
 */
package com.ralterex.run.net;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.nutz.json.Json;
import org.nutz.lang.Streams;

public class HttpError {

    private static Map<String, String> ERROR_MAPS = new HashMap<String, String>();

    private String status;
    private String message;
    /**
     * Defaults to empty, so a record made by the no-arg constructor has a non-null response.
     */
    private String response = "";

    public HttpError() {
    }

    public HttpError(String message, String status, String response) {
        this.message = message;
        this.status = status;
        this.response = response;
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public static HttpError error(String code) {
        return error(code, "");
    }

    public static HttpError error(String code, String response) {
        // Lazy load: the map stays empty until the first code lookup reads the resource.
        if (ERROR_MAPS.isEmpty()) {//如果集合中没数据时，读取httperror.js文件 将其赋值到ERROR_MAPS集合中
            InputStream input = new HttpError().getClass()
                    .getResourceAsStream("httperror.js");
            byte[] allconfig = Streams.readBytesAndClose(input);
            ERROR_MAPS = Json.fromJsonAsMap(String.class,
                    new String(allconfig));
        }

        String resone = ERROR_MAPS.get(code);
        // E.g. code "999" with no entry gets the message stored under "0"; if "0" is also absent,
        // the message stays null.
        if (resone == null) {
            resone = ERROR_MAPS.get("0");
        }
        return error(code, resone, response);
    }

    /**
     * 捕捉自定义的错误
     * @param code
     * @param msg
     * @param response
     * @return
     */
    public static HttpError error(String code, String msg, String response) {
        HttpError error = new HttpError();
        error.setStatus(code);
        error.setMessage(msg);
        error.setResponse(response);
        return error;
    }

    /**
     * 捕捉抛出异常时错误信息  如 网络异常，系统异常等
     * @param code
     * @param e
     * @return
     */
    public static HttpError error(String code, Exception e) {
        return error(code, e, e.getMessage());
    }

    /**
     * 捕捉抛出异常时错误信息 如 网络异常，系统异常等
     * @param code
     * @param e
     * @param resp
     * @return
     */
    public static HttpError error(String code, Exception e, String resp) {
        // E.g. for code "101", the mapped message is looked up, then String.format fills its first
        // %s; a pattern with no %s passes through unchanged.
        HttpError err = error(code);
        String ft = String.format(err.getMessage(), "网络繁忙，稍后再试");
        err.setMessage(ft);
        err.setResponse(e.getMessage());
        return err;
    }

    @Override
    public String toString() {
        return Json.toJson(this);
    }
}
