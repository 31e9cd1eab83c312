// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: an entity with health, effects and equipment.
package net.minecraft.world.entity;

import host.HostOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

public class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public float getMaxHealth() { return getType().getMaxHealth(); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    public boolean isInvulnerableTo(DamageSource source) { return false; }

    /** Takes the damage, prints it, and prints the death when health reaches 0. */
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isDeadOrDying() || isRemoved() || isInvulnerableTo(source)) {
            return false;
        }
        // The full amount comes straight off health; the game also applies armour, resistance, the
        // post-hit invulnerability window and NeoForge damage events.
        setHealth(health - amount);
        HostOutput.println("damage " + source + " " + amount + " health " + health + " (" + getName().getString() + ")");
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    protected void die(DamageSource source) {
        Component message = Component.translatable("death.attack." + source.getMsgId(), getName());
        HostOutput.println("death " + source + " (" + getName().getString() + "): " + message.getString());
        // The game keeps a dead mob through its death animation before removal; this stub discards
        // it at once.
        if (getType() != EntityType.PLAYER) {
            discard(); // a dead player stays until the host respawns it
        }
    }

    /** Adds the effect, or keeps the stronger/longer of it and the one already active. */
    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        // A weaker new effect is dropped here; the game keeps it as a hidden effect that resumes
        // when the stronger one ends.
        if (old != null && !effect.isStrongerOrLongerThan(old)) {
            return false;
        }
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public Collection<MobEffectInstance> getActiveEffects() { return Collections.unmodifiableCollection(activeEffects.values()); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    /** Stores the stack; a change posts LivingEquipmentChangeEvent on NeoForge.EVENT_BUS. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = getItemBySlot(slot);
        equipment.put(slot, stack);
        if (!ItemStack.matches(old, stack)) {
            // Posted at once here; the game finds equipment changes during the entity's tick and
            // posts the event then.
            NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, old, stack));
        }
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(slotOf(hand)); }

    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(slotOf(hand), stack); }

    private static EquipmentSlot slotOf(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    /** Counts the tick and runs down the effects' durations. */
    @Override
    public void tick() {
        super.tick();
        // Only durations run down; the game also runs each effect's per-tick action and posts an
        // expiry event.
        activeEffects.values().removeIf(effect -> !effect.tick());
    }
}
