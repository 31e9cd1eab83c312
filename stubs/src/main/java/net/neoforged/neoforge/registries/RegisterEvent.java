// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the mod-bus event fired once per registry, in which deferred entries are registered.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    public Registry<?> getRegistry() { return registry; }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registryKey) ? (Registry<T>) registry : null;
    }

    /** Registers the supplied value when this event is for that registry; otherwise does nothing. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (key.equals(registryKey)) {
            ((Registry<T>) registry).register(name, valueSupplier.get());
        }
    }

    /**
     * Host side: the order the registries are fired in: block, item, block entity type, sound event,
     * creative tab, then every other registry a DeferredRegister was created for.
     */
    public static List<ResourceKey<? extends Registry<?>>> firingOrder() {
        Set<ResourceKey<? extends Registry<?>>> order = new LinkedHashSet<>(List.of(Registries.BLOCK, Registries.ITEM,
                Registries.BLOCK_ENTITY_TYPE, Registries.SOUND_EVENT, Registries.CREATIVE_MODE_TAB));
        order.addAll(DeferredRegister.USED_REGISTRIES);
        return new ArrayList<>(order);
    }

    /** Host side: posts one RegisterEvent per registry on the mod bus, in {@link #firingOrder()}. */
    public static void postAll(IEventBus modBus) {
        for (ResourceKey<? extends Registry<?>> key : firingOrder()) {
            Registry<?> registry = BuiltInRegistries.byKey(key);
            if (registry == null) {
                throw new IllegalStateException("No registry " + key.location() + " in BuiltInRegistries");
            }
            modBus.post(new RegisterEvent(key, registry));
        }
    }
}
