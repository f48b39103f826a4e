// Stand-in for Forge's RegisterGuiOverlaysEvent (mod bus): collects HUD overlays by id; those registered
// above all are drawn last, in order.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final Map<String, IGuiOverlay> aboveAll = new LinkedHashMap<>();

    /**
     * A repeated id replaces the earlier overlay here; Forge rejects a duplicate.
     */
    public void registerAboveAll(String id, IGuiOverlay overlay) { aboveAll.put(id, overlay); }

    public Map<String, IGuiOverlay> getAboveAll() { return aboveAll; }
}
