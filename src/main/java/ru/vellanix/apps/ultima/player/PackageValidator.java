package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.os.Process;

import ru.vellanix.core.util.Assertions;

/**
 * Decides which media browser clients may connect: this app itself (by uid or package) and the
 * system.
 */
public final class PackageValidator {

    private final String mPackageName;

    public PackageValidator(Context context) {
        Assertions.throwIfNull(context);
        mPackageName = context.getPackageName();
    }

    /**
     * The context is not used. Any one of three checks admits the caller: same uid, system uid, or
     * a matching package name. A null callingPackage fails only the package check.
     */
    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        return callingUid == Process.myUid()
                || callingUid == Process.SYSTEM_UID
                || mPackageName.equals(callingPackage);
    }

}
