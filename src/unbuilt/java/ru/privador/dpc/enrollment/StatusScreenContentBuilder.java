/*
 * Captures the context, token store and status-screen states. When invoked with a LazyListScope,
 * it passes them all to populateLazyColumn, which adds the column's items, and returns that call's
 * result. Casting an argument of any other type throws ClassCastException.
 */
package ru.privador.dpc.enrollment;

import android.content.Context;

import androidx.compose.foundation.lazy.LazyListScope;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.snapshots.SnapshotStateList;

import kotlin.jvm.functions.Function1;

import ru.privador.core.auth.TokenStore;

/**
 * Fills the status screen's lazy column with the captured state.
 */
public final class StatusScreenContentBuilder implements Function1 {
    /**
     * The constructor order differs from the call order in invoke. Five parameters are
     * MutableState, so swapping any two compiles but changes which state populateLazyColumn
     * receives in each position.
     */
    public StatusScreenContentBuilder(State serviceOnline, Context context, TokenStore tokenStore,
            SnapshotStateList tapTimes, MutableState pinDialogOpen, MutableState pinError,
            MutableState helpOpen, MutableState technicalUnlocked, MutableState unenrollOpen) {
        this.context = context;
        this.serviceOnline = serviceOnline;
        this.tapTimes = tapTimes;
        this.pinDialogOpen = pinDialogOpen;
        this.pinError = pinError;
        this.helpOpen = helpOpen;
        this.technicalUnlocked = technicalUnlocked;
        this.tokenStore = tokenStore;
        this.unenrollOpen = unenrollOpen;
    }
    @Override
    public Object invoke(Object p) {
        LazyListScope lazyListScope = (LazyListScope) p;
        // serviceOnline is a read-only State, while the dialog and flag holders are MutableState.
        // tapTimes is a SnapshotStateList handed over as the same list object.
        return StatusScreenKt$StatusScreenHost$1.populateLazyColumn(
                context,
                serviceOnline,
                tapTimes,
                pinDialogOpen,
                pinError,
                helpOpen,
                technicalUnlocked,
                tokenStore,
                unenrollOpen,
                lazyListScope
        );
    }

    public final Context context;
    public final State serviceOnline;
    public final SnapshotStateList tapTimes;
    public final MutableState pinDialogOpen;
    public final MutableState pinError;
    public final MutableState helpOpen;
    public final MutableState technicalUnlocked;
    public final TokenStore tokenStore;
    public final MutableState unenrollOpen;
}
