// Stand-in for the IDE's debug log bridge, which hands the app's log to the IDE package named in
// the call. The IDE is a host program that is not here, so this does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

    public static void onContext(Context context, String idePackage) {
    }
}
