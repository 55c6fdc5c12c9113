/*
 * Gives the JIT service activity no-argument functions of two kinds. Ids 0 and 1 run screen
 * actions: finishing the activity or restarting candidate packages. Ids 2 to 8 and the default
 * return an object fetched from the activity through a static accessor.
 */
package ru.privador.dpc.jit;

import kotlin.jvm.functions.Function0;

/* Actions and lazy lookups of the JIT service activity; id selects the target. */
public final class JitServiceActivityAction implements Function0 {

    public final int id;

    public final JitServiceActivity activity;

    public JitServiceActivityAction(JitServiceActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Ids above 8 all reach the default and return the restart handler. New ids must therefore
        // be placed in step with the cases here, or they silently get that handler.
        switch (this.id) {
            case 0:
                return JitServiceActivity$onCreate$1$1.finishActivity(this.activity);
            case 1:
                return JitServiceActivity$onCreate$1$1.restartCandidatePackages(this.activity);
            case 2:
                return JitServiceActivity.managerOf(this.activity);
            case 3:
                return JitServiceActivity.storeOf(this.activity);
            case 4:
                return JitServiceActivity.dpmOf(this.activity);
            case 5:
                return JitServiceActivity.adminCnOf(this.activity);
            case 6:
                return JitServiceActivity.kioskMgrOf(this.activity);
            case 7:
                return JitServiceActivity.kioskExitOf(this.activity);
            case 8:
                return JitServiceActivity.installerOf(this.activity);
            default:
                return JitServiceActivity.restartHandlerOf(this.activity);
        }
    }
}
