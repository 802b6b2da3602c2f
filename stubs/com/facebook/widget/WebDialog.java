// Stand-in for the Facebook 3.x SDK's WebDialog (sign-in service, not served here): a plain
// stand-in. A dialog, when shown, completes at once with what that Facebook dialog returns:
// post_id for the feed dialog; request and the recipients (to[i]) for the requests dialog.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private static long lastId;
    private final Bundle values;
    private final OnCompleteListener listener;

    WebDialog(Bundle values, OnCompleteListener listener) {
        this.values = values;
        this.listener = listener;
    }

    public void show() {
        listener.onComplete(values, null);
    }

    /**
     * Ids come from one process-wide counter shared by both builders (1, 2, 3, ...), not from
     * Facebook's post or request ids.
     */
    private static synchronized String newId() {
        return String.valueOf(++lastId);
    }

    private abstract static class Builder<T extends Builder<T>> {
        final Bundle parameters;
        OnCompleteListener listener;

        Builder(Bundle parameters) {
            this.parameters = parameters;
        }

        @SuppressWarnings("unchecked")
        public T setOnCompleteListener(OnCompleteListener onCompleteListener) {
            listener = onCompleteListener;
            return (T) this;
        }

        abstract Bundle result();

        public WebDialog build() {
            return new WebDialog(result(), listener);
        }
    }

    public static class FeedDialogBuilder extends Builder<FeedDialogBuilder> {
        /**
         * Context, session and parameters are ignored here, while the Facebook SDK's feed dialog
         * passes the parameters to the feed page.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(parameters);
        }

        @Override
        Bundle result() {
            Bundle result = new Bundle();
            result.putString("post_id", newId());
            return result;
        }
    }

    public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder> {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(parameters);
        }

        @Override
        Bundle result() {
            Bundle result = new Bundle();
            result.putString("request", newId());
            String to = parameters.getString("to", "");
            if (to.length() != 0) {
                String[] recipients = to.split(",");
                for (int i = 0; i < recipients.length; i++) {
                    result.putString("to[" + i + "]", recipients[i]);
                }
            }
            return result;
        }
    }
}
