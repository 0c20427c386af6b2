/*
 * Runs on the IntentService worker thread. It fetches the Firebase instance token, posts it as the
 * token form field to the register URL, and on a JSON success answer writes login=true into the
 * logincheck preferences. A failure only logs the status code, so the flag stays unset for the
 * next check.
 */
package notificationsfire;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.constant.Constant;
import app.util.Logger;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Registers the device's push token with the radio API, and records it in the "logincheck"
 * preferences that Fragment_Recent reads.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = FirebaseInstanceId.getInstance().getToken();
        RequestParams params = new RequestParams();
        params.put("token", token);
        // SyncHttpClient answers on this worker thread, before onHandleIntent returns
        new SyncHttpClient().post(Constant.REGISTER_TOKEN_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // apply writes to disk asynchronously, but readers in this process see true in
                // memory at once.
                getSharedPreferences("logincheck", Context.MODE_PRIVATE).edit().putString("login", "true").apply();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.error("  Push registration failed: " + statusCode);
            }
        });
    }
}
