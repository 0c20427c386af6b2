/*
 * Checks push-token registration against the RadioApi server. Started on its own, the service must
 * post the Firebase token and set logincheck's login flag. The Recent tab must log under tag CHECK
 * whether registration is needed, and it must start no RegistrationIntentService once the flag is
 * set.
 */
package notificationsfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radioapi.RadioApi.idleUntil;
import static stw.bachataradio21.HomeActivityNewTest.load;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;

import com.codec.radio.R;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

import radioapi.RadioApi;
import stw.bachataradio21.HomeActivityNew;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Rule
    public RadioApi api = new RadioApi();

    /**
     * The same preferences file that the service writes and Fragment_Recent reads, opened through
     * the test application.
     */
    private final SharedPreferences logincheck =
            RuntimeEnvironment.getApplication().getSharedPreferences("logincheck", Context.MODE_PRIVATE);

    @Test
    public void registersThePushTokenAndRecordsIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class);
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);

        // Polls, idling the main looper between checks, until the success handler has written the
        // flag.
        idleUntil(() -> "true".equals(logincheck.getString("login", null)));
        // The server must have received exactly one token, the one Firebase returns.
        assertEquals(Collections.singletonList(FirebaseInstanceId.getInstance().getToken()), api.server.tokens());
    }

    @Test
    public void recentSkipsRegistrationOnceRecorded() throws Exception {
        HomeActivityNew activity = Robolectric.setupActivity(HomeActivityNew.class);
        load(activity);
        activity.findViewById(R.id.tab_recent).performClick();
        idleUntil(() -> !ShadowLog.getLogsForTag("CHECK").isEmpty());
        assertEquals("NEED TO BE REGISTERED", ShadowLog.getLogsForTag("CHECK").get(0).msg);

        // commit writes synchronously, so the flag is in place before the refresh below reads it.
        logincheck.edit().putString("login", "true").commit();
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        // Waits for the second CHECK line, the one logged by the refresh.
        idleUntil(() -> ShadowLog.getLogsForTag("CHECK").size() == 2);
        assertEquals("ALREADY REGISTERED", ShadowLog.getLogsForTag("CHECK").get(1).msg);
        // Drains every recorded service start; none of them may target RegistrationIntentService.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            assertTrue(!started.getComponent().getClassName().equals(RegistrationIntentService.class.getName()));
        }
    }
}
