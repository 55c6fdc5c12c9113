/*
 * Turns one of two restart-app picker steps into a one-argument function: filling a lazy list with
 * package items, or building a candidate package from an installed application.
 */
package ru.privador.dpc.jit;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.compose.foundation.lazy.LazyListScope;

import java.util.List;

import kotlin.jvm.functions.Function1;

/* Callbacks of the restart app picker; id selects the target. */
public final class JitRestartAppCallback implements Function1 {

    public final int id;

    public final Object first;

    public final Object second;

    public JitRestartAppCallback(int id, Object first, Object second) {
        this.id = id;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object value) {
        // Id 0 expects a LazyListScope and reads first as the package List and second as the item
        // callback. Any other id expects an ApplicationInfo, with first as the handler and second
        // as the PackageManager.
        switch (this.id) {
            case 0:
                return JitServiceActivityKt$RestartAppPickerDialog$2.addPackageItems((List) this.first, (Function1) this.second, (LazyListScope) value);
            default:
                return JitRestartAppHandler.buildCandidatePackage((JitRestartAppHandler) this.first, (PackageManager) this.second, (ApplicationInfo) value);
        }
    }
}
