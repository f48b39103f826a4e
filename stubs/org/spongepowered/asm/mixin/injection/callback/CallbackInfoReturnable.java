// Stand-in for Mixin's CallbackInfoReturnable: a CallbackInfo that carries the target's return value;
// setting one cancels, as a cancellable injector's early return.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R value;

    public CallbackInfoReturnable() {}

    public CallbackInfoReturnable(R value) { this.value = value; }

    public R getReturnValue() { return value; }

    public void setReturnValue(R value) {
        this.value = value;
        cancel();
    }
}
