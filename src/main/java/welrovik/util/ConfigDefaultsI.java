package welrovik.util;

/**
 * Called on every Config.reset(), right after the root is emptied.
 */
public interface ConfigDefaultsI {

    /**
     * This method will be called to set application defaults into Config.
     */
    void setDefaults(Config config);
}
