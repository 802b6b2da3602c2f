// Stand-in for the Facebook 3.x SDK's Request (sign-in service, not served here): the /me
// request answers the signed-in user of an open session, else no user, and no user while a
// test has set failing, as when the request itself fails.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
    public static boolean failing;

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public static Request executeMeRequestAsync(Session session, GraphUserCallback callback) {
        GraphUser user = !failing && session != null && session.isOpened() ? new GraphUser() : null;
        callback.onCompleted(user, new Response("me"));
        return new Request();
    }
}
