package ru.privador.dpc.kiosk;

import androidx.compose.runtime.Composer;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Recomposition callback; kind selects whether an app tile or the whole grid is recomposed.
public final class RecomposeScopeUpdate implements Function2 {
    /**
     * The tile or grid context captured at construction and passed unchanged on every invoke.
     */
    public final KioskLauncherActivity activity;
    public final Object item;
    public final Function1 content;
    public final int changed;

    public RecomposeScopeUpdate(KioskLauncherActivity activity,
            Object item, Function1 content, int changed, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
        this.content = content;
        this.changed = changed;
    }

    public final int kind;

    @Override
    public final Object invoke(Object arg0, Object arg1) {
        // item is cast by kind: kind 0 needs an AppEntry, any other kind a List. A mismatch throws
        // ClassCastException on invoke.
        switch (kind) {
            case 0: {
                Composer composer = (Composer) arg0;
                // arg1 is unboxed as Integer, so a null flag throws NullPointerException.
                int force = (Integer) arg1;
                return KioskLauncherActivity.appTileScopeUpdate(activity, (KioskLauncherActivity.AppEntry) item, content, changed, composer, force);
            }
            default: {
                Composer composer = (Composer) arg0;
                int force = (Integer) arg1;
                return KioskLauncherActivity.kioskGridScopeUpdate(activity, (List) item, content, changed, composer, force);
            }
        }
    }
}
