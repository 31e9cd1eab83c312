// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: mod-bus model loading events.
package net.neoforged.neoforge.client.event;

import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    /** Registers extra standalone models to load. */
    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        private final Set<ModelResourceLocation> models;

        public RegisterAdditional() { this(Minecraft.getInstance().getModelManager().additionalModels()); }

        public RegisterAdditional(Set<ModelResourceLocation> models) { this.models = models; }

        public void register(ModelResourceLocation model) {
            if (!ModelResourceLocation.STANDALONE_VARIANT.equals(model.variant())) {
                throw new IllegalArgumentException("Additional models must use the standalone variant: " + model);
            }
            models.add(model);
        }
    }
}
