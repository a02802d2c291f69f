/*
 * Chooses which input-bar plugins a conversation offers from its type name: private chats get
 * camera, photo, interrogation and scale, group chats get only camera and photo, and every other
 * type keeps the default set.
 */
package cn.com.jalrilia.chinesemedicine.rongim.plugin;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class PatientExtensionModule extends DefaultExtensionModule {

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        // Plugins are created anew on each call, so every returned list holds its own instances
        // and their stored state.
        List<IPluginModule> pluginModules = new ArrayList<>();
        if (conversationType.getName().equals("private")) {
            pluginModules.add(new CameraPlugin());
            pluginModules.add(new PhotoPlugin());
            pluginModules.add(new InterrogationPlugin());
            pluginModules.add(new ScalePlugin());
        } else if (conversationType.getName().equals("group")) {
            pluginModules.add(new CameraPlugin());
            pluginModules.add(new PhotoPlugin());

        } else {
            return super.getPluginModules(conversationType);
        }
        return pluginModules;

    }
}
