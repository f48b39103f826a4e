package com.zalletor.client.mixin;

import com.zalletor.client.flash.FlashReplay;

import net.minecraft.client.Timer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales the passage of tick time by the Flash replay rate while a replay is active.
 *
 * <p>Outside such a replay it does nothing, so ordinary play keeps real time.
 */
@Mixin(Timer.class)
public abstract class TimerMixin {

    @Shadow public float f_92518_;
    @Shadow public float f_92519_;
    @Shadow private long f_92520_;
    @Shadow @Final private float f_92521_;

    /**
     * When active, the cancel returns the tick count from here, so vanilla's body does not also
     * advance the timer.
     */
    @Inject(method = "advanceTime", at = @At("HEAD"), cancellable = true)
    private void zalletor$sceneRate(long timeMillis, CallbackInfoReturnable<Integer> cir) {
        if (!FlashReplay.isActive()) {
            return;
        }
        // Same steps as vanilla's advanceTime, with the elapsed tick fraction scaled
        // by the replay rate.
        double rate = FlashReplay.rate();
        // The elapsed fraction is scaled by rate: with 25 ms elapsed, f_92521_ of 50 and rate 0.5
        // this adds 0.25.
        f_92519_ = (float) ((timeMillis - f_92520_) / f_92521_ * rate);
        f_92520_ = timeMillis;
        f_92518_ += f_92519_;
        // Whole ticks are returned and the remainder carries over: 1.3 returns 1 and keeps 0.3 for
        // the next call.
        int ticks = (int) f_92518_;
        f_92518_ -= ticks;
        cir.setReturnValue(ticks);
    }
}
