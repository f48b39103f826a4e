// Stand-in for Minecraft's ServerData: a server list entry: its name and address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String f_105362_;
    public String f_105363_;
    public final boolean lan;

    public ServerData(String name, String address, boolean lan) {
        this.f_105362_ = name;
        this.f_105363_ = address;
        this.lan = lan;
    }
}
