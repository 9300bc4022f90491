/*
 * Tracks OSGi Configurable services that carry a configurable_type property and keeps a map from
 * each type to its ServiceReference, which every other operation reads. Projects are exported to
 * and imported from zip streams type by type, and a single Configurable, or one node of it, can be
 * exported to or imported from a plain stream in xml or bin form. The tracker callbacks fill and
 * empty the shared map, and release() sets it to null, after which the public methods return null
 * or a stopped status. Failures are not thrown to callers but collected as Status objects with
 * CftError entries, where code 2 accompanies the not-supported cases.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.CftError;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.MemoryConfigurable;
import com.zalnoren.mbs.services.configtree.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ConfigTreeAdminImpl implements ConfigTreeAdmin, ServiceTrackerCustomizer {
	// log level
	public static final int LOG_LEVEL = 3;
	
	/**
	 * Matches services registered under the Configurable interface name that have any
	 * configurable_type value, so only those references reach addingService.
	 */
	public static String serviceFilter = "(&(objectClass=" + Configurable.class.getName() + ")(" + Configurable.CONFIGURABLE_TYPE + "=*))";

	// bundle context
	private BundleContext bc = null;

	// service tracker that handle registration and unregistration of
	// configurables
	private ServiceTracker cftServiceTracker;

	// map of type (configurable_type) to configurable service reference
	private Map typeToConfigurableRef;

	// ///////////////////////////////////////

	/**
	 * Constructor of ConfigTreeAdminImpl
	 */
	public ConfigTreeAdminImpl(BundleContext bc) {
		this.bc = bc;
		// The map must exist before the tracker opens, because open() can call addingService at
		// once for services that are already registered.
		typeToConfigurableRef = new HashMap();

		try {
			// Passing this object as the customizer routes every matching registration and
			// unregistration to addingService and removedService, which keep the type map current.
			cftServiceTracker = new ServiceTracker(bc, bc.createFilter(serviceFilter), this);
			cftServiceTracker.open();
		} catch (InvalidSyntaxException e) {
			// With a bad filter the tracker stays null; release() checks for that before closing
			// it.
			e.printStackTrace();
		}
	}

	public void release() {
		// Every method copies the field into a local first, so a concurrent release() that nulls
		// the field cannot cause a NullPointerException halfway through; a null map means the
		// admin was already released, which also makes a second release() return here.
		Map typeToConfigurableRef = this.typeToConfigurableRef;
		if (typeToConfigurableRef == null) {
			return;
		}

		if (cftServiceTracker != null) {
			// Closing the tracker first stops further callbacks from changing the map while it is
			// walked below.
			cftServiceTracker.close();
		}

		// Closing the tracker has released the tracked services in removedService; this releases
		// any reference still held in the map through the bundle context.
		for (Iterator iterator = typeToConfigurableRef.values().iterator(); iterator.hasNext();) {
			ServiceReference ref = (ServiceReference) iterator.next();
			bc.ungetService(ref);
		}

		typeToConfigurableRef.clear();
		// Setting the field to null is the released marker that all other methods test.
		this.typeToConfigurableRef = null;

		bc = null;
	}

	public String[] getConfigurableTypes() {
		Map typeToConfigurableRef = this.typeToConfigurableRef;
		if (typeToConfigurableRef == null) {
			return null;
		}

		String[] types = null;
		Set keys = typeToConfigurableRef.keySet();
		// Gives an empty array when no Configurable is tracked; the types are sorted into natural
		// String order.
		types = (String[]) keys.toArray(new String[keys.size()]);
		Arrays.sort(types);
		return types;
	}

	// ////////////////////////////////////////////////////////
	// Project
	// ////////////////////////////////////////////////////////

	/**
	 * exportZip method exports project to the given ZipOutputStream.
	 * 
	 * @param zos
	 *            (ZipOutputStream) Output stream to write the configuration.
	 * @param configurableTypes
	 *            (String[]) ConfigurableTypes to be exported. If null, then
	 *            export all available configurables that support export.
	 * @param format
	 *            Supported formats: bin or xml
	 * 
	 * @return Status[] with OkErr.
	 */
	public Status[] exportZip(ZipOutputStream zos, String[] configurableTypes, String format) {
		// Returns null rather than a status array once released.
		Map typeToConfigurableRef = this.typeToConfigurableRef;
		if (typeToConfigurableRef == null) {
			return null;
		}

		List statusList = new ArrayList();

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.info(LOG_LEVEL, "Start project export...");
		}
		String[] configTypes;

		if (configurableTypes == null) {
			// With no explicit list, only tracked types whose export_supported property is absent
			// or true are exported; the export-only flag pair skips the import check.
			configTypes = getConfigTypes(false, true, typeToConfigurableRef);
		} else {
			configTypes = configurableTypes;
		}

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.info(LOG_LEVEL, "No Configurables to export.");
		}

		String exportFile = CONFIGURATIONS_DIR + "/";
		try {
			// A "configuration/" directory entry is written before any type is processed and
			// closed in the finally block.
			zos.putNextEntry(new ZipEntry(exportFile));

			for (int i = 0; i < configTypes.length; i++) {
				String cftType = configTypes[i];
				// A requested type that is not tracked yields a null reference, which
				// getConfigurable0 turns into a null Configurable.
				ServiceReference ref = (ServiceReference) typeToConfigurableRef.get(cftType);

				// exports all given configurables
				Configurable conf = getConfigurable0(ref, false, true);
				if (conf != null) {
					try {
						ConfigNode rootConfCn = conf.getConfig();
						if (rootConfCn == null) {
							// An empty node stands in for a missing configuration so the type is
							// still written to the zip.
							rootConfCn = new ConfigNode();
						}

						// to be sure that the correct config type will be set
						// for sure
						rootConfCn.setName(conf.getType());
						statusList.add(ConfigUtils.exportZipConfig(zos, rootConfCn, format));
					} catch (CftException e) {
						// A failure for one type is recorded against that type and the loop goes
						// on with the next type.
						CftError err = new CftError(e);
						Status status = Status.createStatus(Status.FAIL, cftType);
						status.addError(err);
						statusList.add(status);
					} catch (Throwable t) {
						CftError err = new CftError(t.getMessage());
						Status status = Status.createStatus(Status.FAIL, cftType);
						status.addError(err);
						statusList.add(status);
					}
				} else {
					// A null Configurable has two causes: no reference, or a service that could
					// not be obtained, gives code 0; a reference whose export_supported is
					// Boolean.FALSE gives code 2 with the not-supported message.
					if (ref == null || isSupport(ref, Configurable.IS_EXPORT_SUPPORTED)) {
						CftError err = new CftError("The Configurable (type = " + cftType + ")is not available");
						Status status = Status.createStatus(Status.FAIL, cftType);
						status.addError(err);
						statusList.add(status);
					} else {
						CftError err = new CftError("The Configurable (type = " + cftType + ") does not support export operation!");

						Status status = Status.createStatus(Status.NOT_SUPPORTED, cftType);
						status.addError(err);
						statusList.add(status);
					}
				}
			}
		} catch (IOException e) {
			// An IOException ends the whole loop; the status it adds has no type name.
			Logger.error(LOG_LEVEL, e.getMessage(), e);
			statusList.add(Status.createStatus(Status.FAIL, null));
		} finally {
			try {
				// Closing the entry here means the directory entry is closed even after an
				// IOException.
				zos.closeEntry();
			} catch (IOException e) {
				String msg = "The zip entry can not be closed";
				Logger.error(LOG_LEVEL, msg, e);
			}
		}
		return ConfigUtils.convertToStatusArray(statusList);
	}

	/**
	 * importZip - Import zip in order to fill the config. tree.
	 * 
	 * @param zin
	 *            (ZipInputStream) Input stream to read the configuration.
	 * @param configurableTypes
	 *            (String[]) ConfigurableTypes to be imported. If null, then
	 *            all configurables found in the zip are imported.
	 * @param format
	 *            Supported formats: bin or xml
	 * 
	 * @return Status[] with OkErr.
	 */
	public Status[] importZip(ZipInputStream zin, String[] configurableTypes, String format) {
		// Returns null rather than a status array once released.
		Map typeToConfigurableRef = this.typeToConfigurableRef;
		if (typeToConfigurableRef == null) {
			return null;
		}

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.info(LOG_LEVEL, "Start project import...");
		}

		List statusList = new ArrayList(10);
		Collection listOfImportTypes = null;
		if (configurableTypes != null) {
			listOfImportTypes = new HashSet();
			listOfImportTypes.addAll(Arrays.asList(configurableTypes));
		}

		ZipEntry zipEntry = null;
		// The last parsed type carries over between entries, so an error in a later entry with a
		// bad path is reported under the previous entry's type, or under null before any type was
		// parsed.
		String configurableType = null;

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.info(LOG_LEVEL, "Start project extract...");
		}

		try {
			zipEntry = zin.getNextEntry();
			if (zipEntry != null) {
				do {
					try {
						String zipEntryName = zipEntry.getName();

						// Directory entries and entries whose name does not contain
						// "configuration" are skipped without any status.
						if (zipEntry.isDirectory()) {
							// do nothing
						} else if (zipEntryName.indexOf(CONFIGURATIONS_DIR) == -1) {
							// do nothing
						} else {
							// The first element of the parsed path is the configurable type; a
							// null result means the entry does not follow the expected directory
							// layout.
							String[] configParam = ConfigUtils.parseConfigPath(zipEntryName);

							if (configParam == null) {
								String msg = "Bad configuration directory structure for: " + zipEntryName;

								CftError err = new CftError(msg);
								Status status = Status.createStatus(Status.FAIL, configurableType);
								status.addError(err);
								statusList.add(status);

								Logger.error(LOG_LEVEL, msg);
							} else {
								configurableType = configParam[0];

								// Because a found type is removed from the set, with an explicit
								// list only the first entry of each type is imported and later
								// entries of that type are skipped; with a null list every
								// matching entry is imported.
								if (listOfImportTypes == null || listOfImportTypes.contains(configurableType)) {
									try {
										ServiceReference ref = (ServiceReference) typeToConfigurableRef.get(configurableType);

										Status status;
										// Only the import_supported property is checked here;
										// export support does not matter for an import.
										Configurable cft = getConfigurable0(ref, true, false);
										if (cft != null) {
											// The node is read from the current zip entry, so the
											// stream must still be positioned at this entry.
											ConfigNode rootCN = ConfigUtils.importZipConfig(zin, configurableType, format);
											status = cft.setConfig(rootCN);
										} else {
											int stat;
											String msg;

											// A missing reference or an unobtainable service gives
											// code 0; an explicit import_supported of
											// Boolean.FALSE gives code 2.
											if (ref == null || isSupport(ref, Configurable.IS_IMPORT_SUPPORTED)) {
												msg = "Invalid config type: " + configurableType;
												stat = Status.FAIL;
											} else {
												msg = "Import is not supported: " + configurableType;
												stat = Status.NOT_SUPPORTED;
											}

											CftError err = new CftError(msg);
											status = Status.createStatus(stat, configurableType);
											status.addError(err);
										}
										statusList.add(status);
										if (listOfImportTypes != null) {
											// The type counts as found even when the import itself
											// was refused, so it is not reported again as missing
											// from the zip.
											listOfImportTypes.remove(configurableType);
										}
									} catch (CftException e) {
										CftError err = new CftError(e);
										Status status = Status.createStatus(Status.FAIL, configurableType);
										status.addError(err);
										statusList.add(status);
										Logger.error(LOG_LEVEL, e.getMessage());
									} catch (Throwable e) {
										String msg = "Invalid content: " + zipEntryName;
										CftError err = new CftError(msg);
										err.setThrowable(e);
										Status status = Status.createStatus(Status.FAIL, configurableType);
										status.addError(err);
										statusList.add(status);
										Logger.error(LOG_LEVEL, msg, e);
									}
								}
							}
						}
					} finally {
						// The entry is closed in finally so getNextEntry starts at the next entry
						// even when this one failed part way.
						zin.closeEntry();
					}
				} while ((zipEntry = zin.getNextEntry()) != null);

				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.info(LOG_LEVEL, "Finished project extract.");
				}
			} else {
				// A zip with no entries returns at once, so the check for missing requested types
				// below is not run.
				String msg = "Invalid Zip";
				CftError err = new CftError(msg);
				Status status = Status.createStatus(Status.FAIL, configurableType);
				status.addError(err);
				statusList.add(status);
				Logger.error(LOG_LEVEL, msg);
				return (Status[]) statusList.toArray(new Status[statusList.size()]);
			}
		} catch (IOException e) {
			// An IOException while reading entries ends the loop; statuses gathered so far are
			// kept and the missing-type check still runs.
			String msg = e.getMessage();
			CftError err = new CftError(msg);
			Status status = Status.createStatus(Status.FAIL, configurableType);
			status.addError(err);
			statusList.add(status);
			Logger.error(LOG_LEVEL, msg);
		}

		// Example: requesting types A and B from a zip holding only A leaves B in the set, which
		// adds one error status for B.
		if (listOfImportTypes != null && listOfImportTypes.size() > 0) {
			for (Iterator iterator = listOfImportTypes.iterator(); iterator.hasNext();) {
				String type = (String) iterator.next();
				String msg = "Zip doesn't contain specified Configurable type: " + type;
				CftError err = new CftError(msg);
				Status status = Status.createStatus(Status.FAIL, type);
				status.addError(err);
				statusList.add(status);
				Logger.error(LOG_LEVEL, msg);
			}

		}
		return convertToErrArray(statusList);
	}

	// ////////////////////////////////////////////////////////
	// Configuration
	// ////////////////////////////////////////////////////////

	/**
	 * getConfigurable - Return the service configurable for the configuration
	 * which type is the parameter type. It can be null!
	 * 
	 * @param type
	 * @return Configurable
	 */
	public Configurable getConfigurable(String type) {
		Map typeToConfigurableRef = this.typeToConfigurableRef;
		if (typeToConfigurableRef == null) {
			return null;
		}
		// Applies no import or export checks; an unknown type gives null.
		return getConfigurable0(((ServiceReference) typeToConfigurableRef.get(type)), false, false);
	}

	/**
	 * getConfigurable0 - Return the Configurable for the given reference.
	 * 
	 * @param ref
	 *            (org.osgi.framework.ServiceReference)
	 * @param checkImportSupported
	 *            (boolean) Check if the import operation is supported
	 * @param checkExportSupported
	 *            (boolean) Check if the export operation is supported
	 * @return Configurable or null
	 */
	private Configurable getConfigurable0(ServiceReference ref, boolean checkImportSupported, boolean checkExportSupported) {
		try {
			// The support flags are checked before getService is called; any exception there,
			// including a bad property value, is logged and turned into a null result.
			if (ref != null && isSupport(ref, checkImportSupported, checkExportSupported)) {
				return (Configurable) bc.getService(ref);
			}

		} catch (Exception e) {
			Logger.error(LOG_LEVEL, "Failed to get Configurable service.", e);
		}
		return null;
	}

	/**
	 * isSupport - Check if the import & export operations are supported.
	 * 
	 * @param ref
	 * @param checkImportSupported
	 * @param checkExportSupported
	 * @return
	 */
	private boolean isSupport(ServiceReference ref, boolean checkImportSupported, boolean checkExportSupported) {
		// With both flags false the result is true; with both true, import_supported=Boolean.FALSE
		// makes it false even if export is allowed.
		boolean isSupport = true;
		if (checkImportSupported) {
			isSupport = isSupport(ref, Configurable.IS_IMPORT_SUPPORTED);
		}
		if (checkExportSupported) {
			isSupport = isSupport && isSupport(ref, Configurable.IS_EXPORT_SUPPORTED);
		}
		return isSupport;
	}

	/**
	 * isSupport - Check if the selected operation (import_supported or
	 * export_supported) is supported. It is true in case the property is not
	 * set.
	 * 
	 * @param ref
	 *            (ServiceReference)
	 * @param what
	 *            (String)
	 * @return true or false
	 */
	private boolean isSupport(ServiceReference ref, String what) {
		// Rejects a null reference and any operation name other than the two support properties
		// with IllegalArgumentException.
		if (ref == null) {
			throw new IllegalArgumentException("Undefied service reference");
		}
		if (!Configurable.IS_EXPORT_SUPPORTED.equals(what) && !Configurable.IS_IMPORT_SUPPORTED.equals(what)) {
			throw new IllegalArgumentException("Unsupported configurable operation: " + what);
		}
		Boolean b = (Boolean) ref.getProperty(what);
		// An absent property counts as supported; a property value that is not a Boolean makes the
		// cast throw ClassCastException.
		return (b == null) ? true : b.booleanValue();
	}

	/**
	 * Returns the Config types which import/export operation is supported
	 * 
	 * @param isImportSupported
	 *            if <code>true</code> import operation is supported else not
	 *            supported
	 * @param isExportSupported
	 *            if <code>true</code> export operation is supported else not
	 *            supported
	 * @param typeToConfigurableRef
	 * @return Array with the config types, which import/export oparation is
	 *         supported
	 */
	private String[] getConfigTypes(boolean isImportSupported, boolean isExportSupported, Map typeToConfigurableRef) {
		// A false flag means that check is skipped, not that the operation must be unsupported;
		// each type is read from the reference's configurable_type property, the same value used
		// as the map key.
		ArrayList al = new ArrayList();
		for (Iterator iterator = typeToConfigurableRef.values().iterator(); iterator.hasNext();) {
			ServiceReference ref = (ServiceReference) iterator.next();
			if (isSupport(ref, isImportSupported, isExportSupported)) {
				al.add(ref.getProperty(Configurable.CONFIGURABLE_TYPE));
			}
		}
		return (String[]) al.toArray(new String[al.size()]);
	}

	/**
	 * A null list gives a null array; otherwise the statuses are copied in list order.
	 */
	public static Status[] convertToErrArray(List list) {
		Status[] arr = null;

		if (list != null) {
			arr = new Status[list.size()];
			list.toArray(arr);
		}
		return arr;
	}

	/**
	 * Exports specified configuration to given <code>OutputStream</code>.
	 * 
	 * @param configurableType
	 *            type of the <code>Configurable</code> to be exported
	 * @param out
	 *            stream to write the configuration to
	 * @param format
	 *            represents the file format of the configuration. Possible
	 *            values are: <code>xml</code> or <code>bin</code>
	 * 
	 * @return result of the operation
	 */
	public Status exportConfig(String configurableType, OutputStream out, String format) {
		// A null path exports the whole configuration of the type.
		return exportConfig(configurableType, out, format, null);
	}

	/**
	 * Exports specified node from the given <code>Configurable</code> to given
	 * <code>OutputStream</code>.
	 * 
	 * @param configurableType
	 *            type of the <code>Configurable</code> to be exported
	 * @param out
	 *            stream to write the configuration to
	 * @param format
	 *            represents the file format of the configuration. Possible
	 *            values are: <code>xml</code> or <code>bin</code>
	 * @param path
	 *            path in the <code>Configurable</code> to the node that should
	 *            be exported
	 * 
	 * @return result of the operation
	 */
	public Status exportConfig(String configurableType, OutputStream out, String format, String[] path) {
		Map typeToConfigurableRef = this.typeToConfigurableRef;
		// Unlike the zip methods, a released admin yields an error status here instead of null.
		if (typeToConfigurableRef == null) {
			String msg = "ConfigtTreeAdmin was stopped!";
			CftError err = new CftError(msg);
			Status status = Status.createStatus(Status.FAIL, configurableType);
			status.addError(err);
			return status;
		}
		Status status;
		if (configurableType == null) {
			status = Status.createStatus(Status.FAIL, null);
			CftError err = new CftError("The ConfigType is not available! " + "The path is null or empty. " + "The first element of path MUST contain ConfigType");
			status.addError(err);
			return status;
		}
		ServiceReference ref = (ServiceReference) typeToConfigurableRef.get(configurableType);
		Configurable configurable = getConfigurable0(ref, false, true);
		if (configurable == null) {
			// Same split as in exportZip: code 0 for a missing or unobtainable service, code 2
			// when export_supported is Boolean.FALSE.
			if (ref == null || isSupport(ref, Configurable.IS_EXPORT_SUPPORTED)) {
				String msg = "No such configurable: " + configurableType;
				CftError err = new CftError(msg);
				status = Status.createStatus(Status.FAIL, configurableType);
				status.addError(err);
			} else {
				CftError err = new CftError("The Configurable (type = " + configurableType + ") does not support export operation!");
				status = Status.createStatus(Status.NOT_SUPPORTED, configurableType);
				status.addError(err);
			}
			return status;
		}
		// The type followed by the path text names the node in the statuses and is passed on to
		// the serializers.
		String pathToNode = configurableType + ConfigUtils.pathToString(path);

		try {
			// Only a MemoryConfigurable uses the path; any other Configurable exports its whole
			// configuration whatever path is given.
			ConfigNode exportedNode = configurable instanceof MemoryConfigurable ? ((MemoryConfigurable) configurable).getConfig(path) : configurable.getConfig();
			if (exportedNode == null) {
				// A null node returns code 1 and writes nothing to the stream.
				status = Status.createStatus(Status.SUCCESS, pathToNode);
				return status;
			}
			if (exportedNode.getName() == null) {
				exportedNode.setName(configurableType);
			}

			// The caller's stream is buffered and flushed but never closed, so the caller keeps
			// ownership of it.
			BufferedOutputStream bout = new BufferedOutputStream(out);

			if (XML.equals(format)) {
				XMLUtils.toXML(exportedNode, bout, pathToNode);
			} else if (BIN.equals(format)) {
				BinUtils.toBinFile(pathToNode, exportedNode, bout);
			} else {
				// An unknown format returns an error before any bytes are written.
				String msg = "Unsupported Configurable type. It can be: xml or bin";
				CftError err = new CftError(msg);
				status = Status.createStatus(Status.FAIL, pathToNode);
				status.addError(err);
				return status;
			}
			bout.flush();
			Logger.debug(LOG_LEVEL, "Exported.");
			status = Status.createStatus(Status.SUCCESS, pathToNode);
		} catch (CftException e) {
			Logger.error(LOG_LEVEL, null, e);
			CftError err = new CftError(e);
			status = Status.createStatus(Status.FAIL, pathToNode);
			status.addError(err);
		} catch (IOException e) {
			Logger.error(LOG_LEVEL, null, e);
			CftError err = new CftError(e.getMessage());
			err.setThrowable(e);
			status = Status.createStatus(Status.FAIL, pathToNode);
			status.addError(err);
		}
		return status;
	}

	/**
	 * Imports configuration to the specified <code>Configurable</code>.
	 * 
	 * @param configurableType
	 *            represents the type of the <code>Configurable</code> to be
	 *            imported
	 * @param io
	 *            stream from which to read the imported configuration
	 * @param format
	 *            represents the file format of the configuration. Possible
	 *            values are: <code>xml</code> or <code>bin</code>
	 * 
	 * @return result of the operation
	 */
	public Status importConfig(String configurableType, InputStream io, String format) {
		// A null path imports into the root of the configuration.
		return importConfig(configurableType, io, format, null);
	}

	/**
	 * Imports configuration to the specified <code>Configurable</code> node.
	 * 
	 * @param configurableType
	 *            represents the type of the <code>Configurable</code> to be
	 *            imported
	 * @param io
	 *            stream from which to read the imported configuration
	 * @param format
	 *            represents the file format of the configuration. Possible
	 *            values are: <code>xml</code> or <code>bin</code>
	 * @param path
	 *            path to the node where the configuration should be imported
	 *            into the <code>Configurable</code>. If <code>path</code> is
	 *            <code>null</code>, the configuration is imported to the root
	 * 
	 * @return result of the operation
	 */
	public Status importConfig(String configurableType, InputStream io, String format, String[] path) {
		Status status = null;
		ConfigNode cn = null;
		Map typeToConfigurableRef = this.typeToConfigurableRef;
		if (typeToConfigurableRef == null) {
			String msg = "ConfigtTreeAdmin was stopped!";
			CftError err = new CftError(msg);
			status = Status.createStatus(Status.FAIL, configurableType);
			status.addError(err);
			return status;
		}
		// Built before the lookup so the catch blocks can name the node; a null type simply
		// becomes the text "null" in front of the path.
		String pathToNode = configurableType + ConfigUtils.pathToString(path);

		try {
			ServiceReference ref = (ServiceReference) typeToConfigurableRef.get(configurableType);

			// Only import_supported is checked for an import; code 2 is returned when it is
			// Boolean.FALSE.
			Configurable configurable = getConfigurable0(ref, true, false);
			if (configurable == null) {
				if (ref == null || isSupport(ref, Configurable.IS_IMPORT_SUPPORTED)) {
					String msg = "No such configurable: " + configurableType;
					CftError err = new CftError(msg);
					status = Status.createStatus(Status.FAIL, configurableType);
					status.addError(err);
				} else {
					CftError err = new CftError("The Configurable (type = " + configurableType + ") does not support import operation!");
					status = Status.createStatus(Status.NOT_SUPPORTED, configurableType);
					status.addError(err);
				}
				return status;
			}

			BufferedInputStream bio = new BufferedInputStream(io);

			if (XML.equals(format)) {
				cn = XMLUtils.fromXML(pathToNode, bio);
			} else if (BIN.equals(format)) {
				cn = BinUtils.fromBin(bio);
			} else {
				throw new CftException(configurableType, path, "Unsupported Configurable type. It can be: xml or bin", null, null);
			}
			// Only a MemoryConfigurable receives the path; any other Configurable replaces its
			// whole configuration, and the status it returns is passed back unchanged.
			return configurable instanceof MemoryConfigurable ? ((MemoryConfigurable) configurable).setConfig(path, cn) : configurable.setConfig(cn);
		} catch (CftException e) {
			Logger.error(LOG_LEVEL, null, e);
			CftError err = new CftError(e);
			status = Status.createStatus(Status.FAIL, pathToNode);
			status.addError(err);
			return status;
		} catch (Exception e) {
			Logger.error(LOG_LEVEL, null, e);
			CftError err = new CftError("Invalid content");
			err.setThrowable(e);
			status = Status.createStatus(Status.FAIL, pathToNode);
			status.addError(err);
			return status;
		}
	}

	// ////////////////////////////////////////
	// implementation of ServiceTrackerCustomizer interface
	// ////////////////////////////////////////

	/**
	 * Overrides <code>ServiceTrackerCustomizer.addingService</code> method.
	 * Called when a <code>Configurable</code> is registered
	 */
	public Object addingService(ServiceReference reference) {
		Map typeToConfigurableRef = this.typeToConfigurableRef;
		// Returning null after release tells the tracker not to track the service.
		if (typeToConfigurableRef == null) {
			return null;
		}
		String type = (String) reference.getProperty(Configurable.CONFIGURABLE_TYPE);
		if (type != null) {
			// A later service with the same type replaces the earlier reference in the map.
			typeToConfigurableRef.put(type, reference);
			return reference;
		}
		return reference;
	}

	/**
	 * Overrides <code>ServiceTrackerCustomizer.modifiedService</code> method.
	 * Called when a <code>Configurable</code> is modified
	 */
	public void modifiedService(ServiceReference reference, Object service) {

	}

	/**
	 * Overrides <code>ServiceTrackerCustomizer.removedService</code> method.
	 * Called when a <code>Configurable</code> is unregistered
	 */
	public void removedService(ServiceReference reference, Object service) {
		Map typeToConfigurableRef = this.typeToConfigurableRef;
		if (typeToConfigurableRef == null) {
			return;
		}
		// Removes the entry stored under this service's type only if it is this service's own, and
		// releases the service taken through getConfigurable0.
		typeToConfigurableRef.remove(reference.getProperty(Configurable.CONFIGURABLE_TYPE), reference);
		bc.ungetService(reference);
	}
}
