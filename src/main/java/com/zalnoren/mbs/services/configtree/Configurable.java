package com.zalnoren.mbs.services.configtree;

/**
 * A configurable is an object with configuration settings, represented
 * as a tree of ConfigNode(s). The Configuration Tree gets and sets the
 * ConfigNode tree of the configurable through this interface.
 */
public interface Configurable {

	/**
	 * The key of the configurable type property.
	 */
    public static final String CONFIGURABLE_TYPE = "configurable_type";

    /**
     * The key of the configurable property which defines 
     * whether import is supported.
     */
    public static final String IS_IMPORT_SUPPORTED = "import_supported";

    /**
     * The key of the configurable property which defines 
     * whether export is supported.
     */
    public static final String IS_EXPORT_SUPPORTED = "export_supported";

    /**
     * Should return the unique type of the configurable.
     */
    public String getType();

    /**
     * Should return the configuration data of the configurable.
     * @return <code>ConfigNode</code> that represents the configuration of this <code>Configurable</code>.
     */
    public ConfigNode getConfig();

    /**
     * Should return the whole or part of the configuration data
     * starting from the node specified by the specified path.
     * @param path - path to the ConfigNode tree to return. If null
     *        the path is initially the root of the configuration
     *        tree. If there is no ConfigNode at the end of this
     *        path, null should be returned.
     * @return <code>ConfigNode</code> that represents part or entire configuration settings of this {@link Configurable}.
     */
    public ConfigNode getConfig(String[] path);

    /**
     * Sets the specified configuration data to the configurable.
     * <ul>
     * <li>If configNode != null then set the configuration to the <code>Configurable</code> defined by this <code>configNode </code> 
     * </li>
     * <li>If configNode == null then remove the whole configuration of the <code>Configurable</code>
     * </li>
     * </ul>
     * @param configNode new configuration of the configurable. 
     * @return <code>Status</code> with the success or error code, the <code>Configurable</code> type as operation id
     * and, on error, the <code>CftError</code> objects describing the errors that occurred.
     */
    public Status setConfig(ConfigNode configNode);


}
