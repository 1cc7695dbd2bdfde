package com.rendador.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Facebook connect: the prompt shows once the server names permissions; OK hands the sign-in
 * to the Facebook SDK's login screen (single sign-on first); a sign-in that comes back without
 * success is asked again without SSO, and the SDK's failure reaches the prompt as its message,
 * also when the prompt was recreated (rotated) while the login screen was up.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookPromptTest {

    @Test
    public void connectGoesThroughTheSdkLogin() throws Exception {
        server.LocalServer.start();
        assertFalse(FacebookPrompt.shouldShow());
        AndroidUtil.getParamHandler().updateServerParams(Collections.singletonMap("fbperm", "email,publish_stream"));
        assertTrue(FacebookPrompt.shouldShow());

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        FacebookPrompt.show(from, 5);
        FacebookPrompt prompt = Robolectric.buildActivity(FacebookPrompt.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        ((Button) prompt.findViewById(R.id.rightButton)).performClick();
        Intent login = shadowOf(prompt).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        assertEquals("SSO_WITH_FALLBACK", login.getAction());

        // cancelled: asked again, this time without single sign-on
        shadowOf(prompt).receiveResult(login, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(prompt).getNextStartedActivity();
        assertEquals("SUPPRESS_SSO", again.getAction());

        // the login screen answers without a result: the SDK reports an error, the prompt shows it
        shadowOf(prompt).receiveResult(again, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prompt.getString(R.string.facebook_error_message),
                ((TextView) prompt.findViewById(R.id.message)).getText().toString());
        assertFalse(prompt.isFinishing());
    }

    @Test
    public void aRotatedPromptGetsTheSignInResult() throws Exception {
        server.LocalServer.start();
        AndroidUtil.getParamHandler().updateServerParams(Collections.singletonMap("fbperm", "email"));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        FacebookPrompt.show(from, 5);
        ActivityController<FacebookPrompt> controller = Robolectric.buildActivity(FacebookPrompt.class,
                shadowOf(from).getNextStartedActivity()).setup();
        ((Button) controller.get().findViewById(R.id.rightButton)).performClick();
        int requestCode = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;

        controller.recreate();
        FacebookPrompt prompt = controller.get();
        prompt.onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        AndroidUtil.getParamHandler().updateServerParams(Collections.singletonMap("fbperm", ""));
        assertEquals(prompt.getString(R.string.facebook_error_message),
                ((TextView) prompt.findViewById(R.id.message)).getText().toString());
    }
}
