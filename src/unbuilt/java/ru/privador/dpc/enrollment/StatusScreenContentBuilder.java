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
    public StatusScreenContentBuilder(State contract, Context context, TokenStore tokenStore,
            SnapshotStateList error, MutableState showAlert, MutableState showConfirm,
            MutableState showDialog, MutableState onRetry, MutableState onLogout) {
        this.context = context;
        this.contract = contract;
        this.error = error;
        this.showAlert = showAlert;
        this.showConfirm = showConfirm;
        this.showDialog = showDialog;
        this.onRetry = onRetry;
        this.tokenStore = tokenStore;
        this.onLogout = onLogout;
    }
    @Override
    public Object invoke(Object p) {
        LazyListScope lazyListScope = (LazyListScope) p;
        return StatusScreenKt$StatusScreenHost$1.populateLazyColumn(
                context,
                contract,
                error,
                showAlert,
                showConfirm,
                showDialog,
                onRetry,
                tokenStore,
                onLogout,
                lazyListScope
        );
    }

    public final Context context;
    public final State contract;
    public final SnapshotStateList error;
    public final MutableState showAlert;
    public final MutableState showConfirm;
    public final MutableState showDialog;
    public final MutableState onRetry;
    public final TokenStore tokenStore;
    public final MutableState onLogout;
}
