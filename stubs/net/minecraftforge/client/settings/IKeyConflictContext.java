// Stand-in for Forge's IKeyConflictContext: when a key mapping is active (and so may conflict with another).
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}
