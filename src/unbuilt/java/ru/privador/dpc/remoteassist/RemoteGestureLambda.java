package ru.privador.dpc.remoteassist;

import kotlin.jvm.functions.Function1;

// Runs a gesture at the captured point on the accessibility service; kind selects the gesture.
public final class RemoteGestureLambda implements Function1 {
    public final float startX;
    public final float startY;
    public final long gestureDuration;

    /**
     * The point and duration are captured once and reused on every invoke.
     */
    public RemoteGestureLambda(float startX, float startY, long gestureDuration, int kind) {
        this.kind = kind;
        this.startX = startX;
        this.startY = startY;
        this.gestureDuration = gestureDuration;
    }

    @Override
    public final Object invoke(Object arg0) {
        // The cast comes before the switch, so every kind needs a
        // RemoteControlAccessibilityService argument.
        RemoteControlAccessibilityService service = (RemoteControlAccessibilityService) arg0;
        switch (kind) {
            case 0: {
                return RemoteAssistService.dispatchTap(startX, startY, gestureDuration, service);
            }
            default: {
                return RemoteAssistService.dispatchLongPress(startX, startY, gestureDuration, service);
            }
        }
    }

    public final int kind;
}
