// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the registered payload types and the two in-memory connections (client to server, server to client).
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import host.HostOutput;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, boolean toServer, String version) {}

    /** player: the target (client-bound) or the sender (server-bound). */
    private record Packet(ResourceLocation id, byte[] bytes, Player player) {}

    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();
    private static final Deque<Packet> TO_CLIENT = new ArrayDeque<>();
    private static final Deque<Packet> TO_SERVER = new ArrayDeque<>();
    /** Host side: the server-side player of the one client (the sender of server-bound payloads). */
    public static Supplier<? extends Player> serverPlayerOfClient = () -> null;

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, boolean toServer, String version) {
        if (REGISTRATIONS.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        REGISTRATIONS.put(type.id(), new Registration<>(type, codec, handler, toClient, toServer, version));
    }

    public static Map<ResourceLocation, Registration<?>> registrations() { return Collections.unmodifiableMap(REGISTRATIONS); }

    /** Encodes the payload with its codec, prints its size and queues the bytes for the other side. */
    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload, boolean toClient, Player player) {
        ResourceLocation id = payload.type().id();
        Registration<CustomPacketPayload> reg = (Registration<CustomPacketPayload>) REGISTRATIONS.get(id);
        if (reg == null) {
            throw new IllegalStateException("Payload " + id + " is not registered");
        }
        if (toClient ? !reg.toClient() : !reg.toServer()) {
            throw new IllegalStateException("Payload " + id + " may not be sent to the " + (toClient ? "client" : "server"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) reg.codec()).encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.unwrap().readBytes(bytes);
        HostOutput.println("payload " + id + " " + bytes.length + " bytes");
        (toClient ? TO_CLIENT : TO_SERVER).add(new Packet(id, bytes, player));
    }

    public static boolean hasPending() { return !TO_CLIENT.isEmpty() || !TO_SERVER.isEmpty(); }

    /**
     * Host side, at the end of a tick: delivers the queued payloads, server-bound first, then
     * client-bound (so replies sent by the server handlers arrive in the same tick); each is decoded
     * from its bytes and handed to its handler, and its enqueued work runs right after. Returns the
     * number delivered.
     */
    public static int drain() {
        int delivered = 0;
        for (int round = 0; round < 8 && hasPending(); round++) {
            for (Deque<Packet> queue : List.of(TO_SERVER, TO_CLIENT)) {
                List<Packet> batch = new ArrayList<>(queue);
                queue.clear();
                for (Packet packet : batch) {
                    deliver(packet, queue == TO_CLIENT);
                    delivered++;
                }
            }
        }
        return delivered;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Packet packet, boolean toClient) {
        Registration<CustomPacketPayload> reg = (Registration<CustomPacketPayload>) REGISTRATIONS.get(packet.id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(packet.bytes()));
        CustomPacketPayload payload = ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) reg.codec()).decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + packet.id() + " has " + buf.readableBytes() + " bytes left after decoding");
        }
        Player clientServerPlayer = serverPlayerOfClient.get();
        if (toClient && clientServerPlayer != null && packet.player() != clientServerPlayer) {
            return; // sent to a player with no client here
        }
        Player receiver = toClient ? Minecraft.getInstance().player : clientServerPlayer;
        List<Runnable> work = new ArrayList<>();
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        reg.handler().handle(payload, new IPayloadContext() {
            @Override
            public Player player() { return receiver; }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> future = new CompletableFuture<>();
                work.add(task);
                futures.add(future);
                return future;
            }
        });
        for (int i = 0; i < work.size(); i++) {
            work.get(i).run();
            futures.get(i).complete(null);
        }
    }
}
