// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a damage type with the entities that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type) { this(type, null, null); }

    public Holder<DamageType> typeHolder() { return type; }

    public DamageType type() { return type.value(); }

    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }

    public String getMsgId() { return type.value().msgId(); }

    public Entity getEntity() { return causingEntity; }

    public Entity getDirectEntity() { return directEntity; }

    /** The damage type id, e.g. neoaeris:oxygen_suffocation (or the message id if unregistered). */
    @Override
    public String toString() {
        return type.unwrapKey().map(k -> k.location().toString()).orElse(getMsgId());
    }
}
