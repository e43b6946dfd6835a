// Stand-in for the DCloud H5+ host's plug-in base class: the host creates a registered plug-in,
// calls onStart with the application context, then calls its actions by name.
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

public class StandardFeature {

    public void onStart(Context context, Bundle bundle, String[] args) {
    }

    public void onStop() {
    }
}
