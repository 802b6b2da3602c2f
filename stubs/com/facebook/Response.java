// Stand-in for the Facebook 3.x SDK's Response (sign-in service, not served here).
package com.facebook;

public class Response {
    private final String request;

    Response(String request) {
        this.request = request;
    }

    @Override
    public String toString() {
        return "{Response: " + request + "}";
    }
}
