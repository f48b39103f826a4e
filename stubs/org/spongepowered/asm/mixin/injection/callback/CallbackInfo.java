// Stand-in for Mixin's CallbackInfo: handed to an @Inject callback; keeps whether it cancelled.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private boolean cancelled;

    public void cancel() { cancelled = true; }

}
