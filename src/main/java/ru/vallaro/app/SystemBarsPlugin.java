/*
 * Capacitor plugin through which the web page switches the app's light or dark theme. setTheme
 * takes the option dark and recolours the status and navigation bars and the cover with
 * MainActivity.applyBars; a call without dark is rejected and changes nothing.
 */
package ru.vallaro.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemBars")
public class SystemBarsPlugin extends Plugin {
	@PluginMethod
	public void setTheme(PluginCall call) {
		Boolean dark = call.getBoolean("dark");
		if (dark == null) {
			call.reject("dark must be true or false");
			return;
		}
		// Plugin methods run on the bridge's own thread, and the bars and the cover belong to the
		// UI thread, so the page is answered once they are recoloured there.
		getActivity().runOnUiThread(() -> {
			MainActivity.applyBars(getActivity(), dark);
			call.resolve();
		});
	}
}
