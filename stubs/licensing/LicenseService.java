package licensing;

import android.content.Context;

/**
 * Stand-in for the app store's licence service, which cannot be reached here. It always refuses:
 * no setting, date or call makes it answer licensed.
 */
public final class LicenseService {

    private LicenseService() { }

    public static boolean isLicensed(Context context) {
        return false;
    }
}
