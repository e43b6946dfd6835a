// Stand-in for the DCloud host's WeChat sign-in callback activity. No sign-in service is here:
// when WeChat starts it, it answers not signed in (RESULT_CANCELED) and finishes.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
