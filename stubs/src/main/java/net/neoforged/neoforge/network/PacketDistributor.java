// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: sends payloads between the client and the server (see NetworkRegistry).
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.send(payload, true, player);
        for (CustomPacketPayload p : payloads) NetworkRegistry.send(p, true, player);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.send(payload, false, Minecraft.getInstance().player);
        for (CustomPacketPayload p : payloads) NetworkRegistry.send(p, false, Minecraft.getInstance().player);
    }
}
