// Stand-in for Minecraft's ItemStack: an item and a count.
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item m_41720_() { return m_41619_() ? Items.AIR : item; }

    /** Host-side. */
    public int count() { return count; }

    public boolean m_41619_() { return item == Items.AIR || count <= 0; }

    public boolean m_150930_(Item other) { return m_41720_() == other; }

    public ItemStack m_41777_() { return m_41619_() ? EMPTY : new ItemStack(item, count); }

    /** Whether two stacks hold the same item in the same count. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.m_41619_() || b.m_41619_()) return a.m_41619_() && b.m_41619_();
        return a.item == b.item && a.count == b.count;
    }

    @Override public String toString() { return count + " " + m_41720_(); }
}
