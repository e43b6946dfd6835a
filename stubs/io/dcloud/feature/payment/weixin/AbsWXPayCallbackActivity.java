// Stand-in for the DCloud host's WeChat pay callback activity. No billing service is here:
// when WeChat starts it, it answers unpaid (RESULT_CANCELED) and finishes.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
