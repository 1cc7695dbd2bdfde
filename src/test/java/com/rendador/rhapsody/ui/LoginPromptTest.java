package com.rendador.rhapsody.ui;

import static com.rendador.rhapsody.ui.RhapsodyHomeTest.logIn;
import static com.rendador.rhapsody.ui.RhapsodyHomeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.rhapsody.data.RhapsodyUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A refused logon and a refused new account: the prompt stays up with the reason (the server's
 * own text for a wrong password, the app's text for a taken logon) and no one is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPromptTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RhapsodyHomeTest.start(app);
    }

    @After
    public void tearDown() {
        RhapsodyHomeTest.stop();
    }

    private static String error(LoginPrompt login) throws Exception {
        TextView text = (TextView) login.findViewById(R.id.subText);
        waitFor(() -> text.getVisibility() == View.VISIBLE
                && login.findViewById(R.id.progress).getVisibility() == View.GONE);
        return text.getText().toString();
    }

    @Test
    public void refusedLogonAndTakenLogon() throws Exception {
        LoginPrompt login = logIn(app, "premier@example.com", "wrong-password", true);
        assertEquals("Wrong logon or password", error(login));
        assertFalse(login.isFinishing());
        assertEquals(RhapsodyUser.UserStatus.INVALID, RhapsodyUser.getInstance().getStatus(true));

        // signing up with a taken logon: the sign-in fails, and the account is refused as taken
        RhapsodyUser.getInstance().reset();
        login = logIn(app, "premier@example.com", "another1", false);
        assertEquals(app.getString(R.string.radio_existing_account), error(login));
        assertFalse(login.isFinishing());
        assertEquals(RhapsodyUser.UserStatus.INVALID, RhapsodyUser.getInstance().getStatus(true));
    }
}
