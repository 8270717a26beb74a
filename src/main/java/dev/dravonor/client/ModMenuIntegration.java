package dev.dravonor.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.dravonor.DravoNorClient;

/** Hooks the settings screen into Mod Menu's config button. */
public final class ModMenuIntegration implements ModMenuApi {
    /**
     * The service is null until onInitializeClient has run, and then null is returned instead of a
     * screen.
     */
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // No screen while the service hasn't been created yet.
        return parent -> DravoNorClient.service() == null
                ? null
                : new SpellcheckSettingsScreen(DravoNorClient.service(), parent);
    }
}
