// Stand-in for Forge's FMLEnvironment: the physical side this game runs as (a client, with its
// integrated server, unless the host says otherwise).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
