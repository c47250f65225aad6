// Stand-in for MobTools' resource lookup helper: finds an app resource id by name.
package com.mob.tools.utils;

import android.content.Context;

public class R {

    /** The id of the string resource with that name in the app, or 0 when there is none. */
    public static int getStringRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
