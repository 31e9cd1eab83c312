// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: an entity kind with its size, factory and tags.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<LivingEntity> ZOMBIE = register("zombie", LivingEntity::new, 0.6F, 1.95F, 1.74F, 20.0F);
    public static final EntityType<LivingEntity> ENDERMAN = register("enderman", LivingEntity::new, 0.6F, 2.9F, 2.55F, 40.0F);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, 0.5F, 1.975F, 1.7775F, 20.0F);
    /** Players are made by the server when one joins, never by create. */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", null, 0.6F, 1.8F, 1.62F, 20.0F);

    private final EntityFactory<T> factory;
    private final float width, height, eyeHeight, maxHealth;

    public EntityType(EntityFactory<T> factory, float width, float height, float eyeHeight, float maxHealth) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.maxHealth = maxHealth;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float w, float h, float eye, float health) {
        EntityType<T> type = new EntityType<>(factory, w, h, eye, health);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }

    /** Host side: makes sure the vanilla types are registered. */
    public static void bootstrap() {
    }

    /** A new entity of this type in the level (not yet added to it), or null for players. */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public boolean is(TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.isInTag(tag, this); }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public float getEyeHeight() { return eyeHeight; }

    public float getMaxHealth() { return maxHealth; }

    public String getDescriptionId() { return BuiltInRegistries.ENTITY_TYPE.getKey(this).toLanguageKey("entity"); }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
