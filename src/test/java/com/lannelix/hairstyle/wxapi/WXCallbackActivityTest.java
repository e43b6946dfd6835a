/*
 * Starts the two WeChat callback activities the way WeChat would and checks that each answers
 * RESULT_CANCELED and finishes during creation.
 */
package com.lannelix.hairstyle.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivityTest {

    /** WeChat starts the callback by its class name in the app's wxapi package, with its reply in the extras. */
    private static <T extends Activity> T startAsWeChat(Class<T> activity) {
        // The component is the app's package with the activity's class name; the command type
        // extra stands in for WeChat's reply.
        Intent intent = new Intent().setComponent(new ComponentName("com.lannelix.hairstyle", activity.getName()))
                .putExtra("_wxapi_command_type", 1);
        // setup() runs the activity through create, start and resume, so the finish called in
        // onCreate has already happened when it is returned.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void loginCallbackAnswersNotSignedInAndFinishes() {
        // The intent's component names this package, so the test first checks that the
        // application's package matches it.
        assertEquals("com.lannelix.hairstyle", RuntimeEnvironment.getApplication().getPackageName());
        WXEntryActivity activity = startAsWeChat(WXEntryActivity.class);
        // Finishing during creation shows the callback answered at once, without waiting for any
        // further reply.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void payCallbackAnswersUnpaidAndFinishes() {
        WXPayEntryActivity activity = startAsWeChat(WXPayEntryActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
