// Stand-in for Minecraft (stubs/, see README): a registry's ids.
package net.minecraft.core;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Set<Identifier> keys = new LinkedHashSet<>();

    public Registry(String... ids) {
        for (String id : ids) {
            keys.add(Identifier.parse(id));
        }
    }

    public Set<Identifier> keySet() {
        return keys;
    }
}
