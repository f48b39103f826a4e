/*
 * Vanilla's sprint-dust check is cut short with a false result when a Flash scene is current and
 * it hides this entity, so hidden entities leave no dust trail. In every other case the hook
 * returns without acting and vanilla decides.
 */
package com.zalletor.client.mixin;

import com.zalletor.client.flash.FlashScene;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Spawns no sprint dust for an entity the current Flash scene hides.
 */
@Mixin(Entity.class)
public abstract class HiddenSprintParticleMixin {

    @Inject(method = "canSpawnSprintParticle", at = @At("HEAD"), cancellable = true)
    private void zalletor$noDustWhenHidden(CallbackInfoReturnable<Boolean> cir) {
        FlashScene scene = FlashScene.current();
        // With no current scene the hook does nothing. Setting the return value also cancels the
        // method, so vanilla's own check never runs.
        if (scene != null && scene.hides(((Entity) (Object) this).m_20148_())) {
            cir.setReturnValue(false);
        }
    }
}
