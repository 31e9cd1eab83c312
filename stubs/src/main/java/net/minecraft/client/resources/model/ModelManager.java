// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the baked models: standalone models registered through ModelEvent.RegisterAdditional whose
// assets/<ns>/models/<path>.json is on the classpath (and parses); any other location gives the missing model.
package net.minecraft.client.resources.model;

import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final BakedModel missing = new BakedModel(new ModelResourceLocation(ResourceLocation.withDefaultNamespace("builtin/missing"), "missing"));
    private final Set<ModelResourceLocation> additional = new LinkedHashSet<>();
    private final Map<ModelResourceLocation, BakedModel> baked = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation location) {
        return baked.computeIfAbsent(location, this::bake);
    }

    public BakedModel getMissingModel() { return missing; }

    /** Host side: the standalone models to load (what RegisterAdditional fills). */
    public Set<ModelResourceLocation> additionalModels() { return additional; }

    private BakedModel bake(ModelResourceLocation location) {
        if (!additional.contains(location)) {
            return missing;
        }
        String path = "assets/" + location.id().getNamespace() + "/models/" + location.id().getPath() + ".json";
        try (InputStream in = ModelManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return missing;
            }
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new BakedModel(location);
        } catch (Exception e) {
            return missing;
        }
    }
}
