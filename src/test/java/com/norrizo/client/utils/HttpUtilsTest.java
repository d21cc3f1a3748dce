/*
 * Checks how HttpUtils.post reports to its callback. Success gives null, a refusal gives an
 * HttpError carrying the status and body, and an unreachable service gives code -1. post blocks on
 * a future that the callback completes.
 */
package com.norrizo.client.utils;

import static org.junit.Assert.*;

import jobs.AppTest;

import org.junit.Test;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

/** How a refusal of the cloud service and an unreachable service reach the callback. */
public class HttpUtilsTest extends AppTest {
    private static HttpUtils.HttpError post(String url, HashMap<String, String> params) throws Exception {
        CompletableFuture<HttpUtils.HttpError> done = new CompletableFuture<>();
        HttpUtils.post(url, params, (error, response) -> done.complete(error));
        return await(done);
    }

    @Test
    public void refusalsCarryStatusAndBody() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // Spaces, & and = in both fields test the form encoding: the later sign-in with the same
        // values succeeds only if they arrive intact.
        params.put("username", "a b&c@home.example");
        params.put("password", "x=1&y");
        assertNull(post("https://cloud.service.example/api/user/signUp", params));
        HttpUtils.HttpError exists = post("https://cloud.service.example/api/user/signUp", params);
        assertEquals(444, exists.getErrorCode());
        assertEquals("User already exists", exists.getMessage());
        params.put("password", "x=1&y");
        assertNull(post("https://cloud.service.example/api/user/signIn", params));
        // Nothing listens on port 1 of this loopback address, and the failed connection reaches
        // the callback as code -1.
        assertEquals(-1, post("https://127.0.0.9:1/", params).getErrorCode());
    }
}
