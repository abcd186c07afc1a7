// Stand-in for the host platform: names the plug-in (or the class of one the host creates) and action id that a shown
// form's returned data goes to.
package kd.bos.form;

import kd.bos.exception.KDException;
import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

    private final IFormPlugin plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = null;
        this.actionId = actionId;
    }

    /** A callback the host hands to a new instance of the named plug-in class, on the view that showed the form. */
    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    /** Stand-in only: the plug-in that hears the callback on that view: the named one, or one made from the class name. */
    public IFormPlugin getPlugin(IFormView view) {
        if (plugin != null) {
            return plugin;
        }
        try {
            IFormPlugin made = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            made.setView(view);
            return made;
        } catch (ReflectiveOperationException e) {
            throw new KDException("Cannot create close callback " + className + ": " + e);
        }
    }

    public String getActionId() {
        return actionId;
    }
}
