// Stand-in for Forge's ForgeConfigSpec: a config's shape (sections, values with defaults, ranges and
// comments) built by its Builder, and the night-config it is attached to once loaded. Values read from
// and write into that config; save() writes it out when it is a file (see ConfigTracker).
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForgeConfigSpec {
    private final Config spec;
    private final List<ConfigValue<?>> values;
    private CommentedConfig config;

    private ForgeConfigSpec(Config spec, List<ConfigValue<?>> values) {
        this.spec = spec;
        this.values = values;
    }

    public boolean isLoaded() { return config != null; }

    /** The value specs, by dotted path. */
    public UnmodifiableConfig getSpec() { return spec.unmodifiable(); }

    /** Host: attach the loaded config (after correct), or null to unload. */
    public void setConfig(CommentedConfig config) { this.config = config; }

    /** Fills in missing or invalid values with their defaults and sets the comments; true if anything was missing or invalid. */
    public boolean correct(CommentedConfig target) {
        // Returns a flag here, where Forge's correct returns a count of fixes; keys not in the
        // spec stay here, but Forge removes them.
        boolean changed = false;
        for (ConfigValue<?> v : values) {
            if (!v.spec.test(target.get(v.path))) {
                target.set(v.path, v.spec.getDefault());
                changed = true;
            }
            if (v.spec.getComment() != null) target.setComment(v.path, v.spec.getComment());
        }
        return changed;
    }

    public void save() {
        if (config instanceof FileConfig file) file.save();
    }

    public static class Builder {
        private final Config spec = Config.inMemory();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> current = new ArrayList<>();
        private String comment;
        private ForgeConfigSpec built;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            current.addAll(Arrays.asList(path.split("\\.")));
            // Drops any pending comment, so a comment set before push is lost here; Forge's
            // builder attaches it to the section.
            comment = null;
            return this;
        }

        public Builder pop() {
            current.remove(current.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(this, path(path)), new ValueSpec(defaultValue, Boolean.class, null, null));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(this, path(path)), new ValueSpec(defaultValue, Integer.class, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, path(path)), new ValueSpec(defaultValue, Double.class, min, max));
        }

        private List<String> path(String path) {
            List<String> full = new ArrayList<>(current);
            full.addAll(Arrays.asList(path.split("\\.")));
            return full;
        }

        private <V extends ConfigValue<?>> V add(V value, ValueSpec valueSpec) {
            ConfigValue<?> v = value;
            valueSpec.comment = comment;
            comment = null;
            v.spec = valueSpec;
            spec.set(v.path, valueSpec);
            values.add(v);
            return value;
        }

        public ForgeConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("unbalanced push/pop: " + current);
            built = new ForgeConfigSpec(spec, List.copyOf(values));
            return built;
        }
    }

    /** One value's rule: its type, default, optional range and comment. */
    public static class ValueSpec {
        private final Object defaultValue;
        private final Class<?> type;
        private final Comparable<Object> min, max;
        private String comment;

        @SuppressWarnings("unchecked")
        private ValueSpec(Object defaultValue, Class<?> type, Object min, Object max) {
            this.defaultValue = defaultValue;
            this.type = type;
            this.min = (Comparable<Object>) min;
            this.max = (Comparable<Object>) max;
        }

        public Object getDefault() { return defaultValue; }

        public String getComment() { return comment; }

        /** Whether a raw value (as read from a file) is of this type and inside the range. */
        public boolean test(Object raw) {
            Object v = convert(type, raw);
            return v != null && (min == null || min.compareTo(v) <= 0 && max.compareTo(v) >= 0);
        }

        static Object convert(Class<?> type, Object raw) {
            if (type == Boolean.class) return raw instanceof Boolean ? raw : null;
            if (!(raw instanceof Number n)) return null;
            if (type == Integer.class) {
                return n.doubleValue() == n.intValue() ? (Object) n.intValue() : null;
            }
            return n.doubleValue();
        }
    }

    public static class ConfigValue<T> {
        private final Builder parent;
        private final List<String> path;
        private ValueSpec spec;

        ConfigValue(Builder parent, List<String> path) {
            this.parent = parent;
            this.path = path;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            Object raw = config().get(path);
            // An invalid or out-of-range raw value yields the default here, and nothing is cached;
            // Forge's get caches the value it reads and does not test it.
            return (T) (spec.test(raw) ? ValueSpec.convert(spec.type, raw) : spec.getDefault());
        }

        public void set(T value) { config().set(path, value); }

        public void save() { parent.built.save(); }

        private CommentedConfig config() {
            ForgeConfigSpec owner = parent.built;
            if (owner == null || owner.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return owner.config;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder parent, List<String> path) { super(parent, path); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder parent, List<String> path) { super(parent, path); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder parent, List<String> path) { super(parent, path); }
    }
}
