package ng.com.mysituationroom.observer;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Lets the web page put the observer on duty (LiveWatchService) and take it off. */
@CapacitorPlugin(name = "LiveWatch")
public class LiveWatchPlugin extends Plugin {
    @PluginMethod
    public void start(PluginCall c) {
        LiveWatchService.start(getContext(), c.getString("base"), c.getString("token"));
        c.resolve();
    }

    @PluginMethod
    public void stop(PluginCall c) {
        LiveWatchService.stop(getContext());
        c.resolve();
    }
}
