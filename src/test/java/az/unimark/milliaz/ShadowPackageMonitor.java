package az.unimark.milliaz;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** ShareActionProvider registers a PackageMonitor, which Robolectric does not support on SDK 35. */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    @Implementation
    protected void register(android.content.Context context, android.os.Looper thread, android.os.UserHandle user,
            boolean externalStorage) {
    }

    @Implementation
    protected void unregister() {
    }
}
