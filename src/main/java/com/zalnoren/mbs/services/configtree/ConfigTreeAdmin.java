/*
 * Declares a service that moves configurations of several named types in and out of byte streams,
 * each type handled by the Configurable returned for it. A caller first reads the supported type
 * strings from getConfigurableTypes and passes one of them to importConfig or exportConfig; the
 * overloads taking a path narrow the operation to the node at that path. The zip methods cover
 * several types in one archive and answer with an array of Status objects, one result per type,
 * while the single-stream methods answer with one Status. Every import and export also takes the
 * format of the stream, XML or BIN.
 */
package com.zalnoren.mbs.services.configtree;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public interface ConfigTreeAdmin {

    /**
     * Returns the types of the configurations that can be handled
     * by this service.
     * 
     * @return an array of configuration types or a zero-length array.
     */
    public String[] getConfigurableTypes();
    
    /**
     * Returns the {@link Configurable} object associated with given type.
     * 
     * @param type the type of the configurable object that must be retrieved.
     * @return {@link Configurable} object associated with the specified type.
     */
    public Configurable getConfigurable(String type);

    /**
     * The folder of the configuration entries in an exported or imported zip.
     */
    public static final String CONFIGURATIONS_DIR = "configuration";
    /**
     * The formats of the imported and exported configurations.
     */
    public static final String BIN = "bin";
    public static final String XML = "xml";

    /**
     * Imports a configuration of a specified type from the given input stream
     * and returns a {@link Status} object that describes the results of the
     * import operation.
     * 
     * @param type the type of the configurations that are to be imported.
     * The config type can be determined with getConfigurableTypes method.
     * @param inputStream stream that contains the configuration info
     * @param format the format of the stream: {@link #XML} or {@link #BIN}
     * @return a {@link Status} object that describes the processes of the
     *         import operation.
     */
    public Status importConfig(String type, InputStream inputStream, String format);
    
    /**
     * Imports a configuration of a specified type from the given input
     * stream to the given path and returns a {@link Status} object that
     * describes the results of the import operation.
     * 
     * @param type the type of the configurations that are to be imported.
     * The config type can be determined with getConfigurableTypes method.
     * @param inputStream stream that contains the configuration info
     * @param format the format of the stream: {@link #XML} or {@link #BIN}
     * @param path the path of the node under which the imported node is
     *        set, or null to replace the whole configuration.
     * @return a {@link Status} object that describes the processes of the
     *         import operation.
     */
    public Status importConfig(String type, InputStream inputStream, String format, String[] path);
    
    /**
     * Exports a configuration of a specified type in the given output stream
     * and returns a {@link Status} object that describes the results of the
     * export operation.
     * 
     * @param type the type of the configurations that are to be exported.
     *         The config type can be determined with getConfigurableTypes
     *         method.
     *
     * @param outputStream stream where the configuration info will be exported
     * @param format the format of the stream: {@link #XML} or {@link #BIN}
     * @return a {@link Status} object that describes the processes of the
     *         export operation.
     */
    public Status exportConfig(String type, OutputStream outputStream, String format);
    
    /**
     * Exports the node at the given path of a configuration of a specified
     * type in the given output stream and returns a {@link Status} object
     * that describes the results of the export operation.
     * 
     * @param type the type of the configurations that are to be exported.
     *        The config type can be determined with getConfigurableTypes
     *        method.
     * @param outputStream stream where the configuration info will be exported
     * @param format the format of the stream: {@link #XML} or {@link #BIN}
     * @param path the path of the node that must be exported, or null for
     *        the whole configuration.
     * @return a {@link Status} object that describes the processes of the
     *         export operation.
     */
    public Status exportConfig(String type, OutputStream outputStream, String format, String[] path);
    
    /**
     * Imports configurations from the given ZipInputStream.
     * @param zipInputStream the input stream where from are read all data
     * @param types the configurable types to import
     * @param format the format of the stored configurations
     * @return an array of {@link Status} objects representing the result of the import
     * of the different configurable types.
     */
    public Status[] importZip(ZipInputStream zipInputStream, String[] types, String format);
    
    /**
     * Exports configurations in the given zip output stream
     * and returns an array of {@link Status} objects that describe the results
     * of the export operation.
     * @param zipOutputStream the output stream where all data will be written.
     * @param types the configurable types to export
     * @param format the format in which the configurations are stored
     * @return an array of {@link Status} objects with the result of the export operations
     * for the different configurable types.
     */
    public Status[] exportZip(ZipOutputStream zipOutputStream, String[] types, String format);
}
