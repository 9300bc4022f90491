/*
 * Status records the outcome of one operation as an int code, a configurable type string and an
 * error list that is created lazily. Callers build it only through createStatus, append errors in
 * order with addError, read them back as an array with getErrors, and toString renders the code
 * label, the type and the errors one per line.
 */
package com.zalnoren.mbs.services.configtree;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to inform the configuration admin about the status of the
 * operations.
 */
public class Status {

	/**
	 * This status code is used when an operation fails.
	 */
	public static final int FAIL = 0;

	/**
	 * This status code is used when an operation succeeded.
	 */
	public static final int SUCCESS = 1;

	/**
	 * This status code is used when an operation is not supported.
	 */
	public static final int NOT_SUPPORTED = 2;

	/**
	 * The status code to indicate a warning situation
	 */
	public static final int WARRNING = 3;

	/**
	 * WARNING is an alias with the same value 3 as WARRNING, so either name compares equal to
	 * getStatusCode().
	 */
	public static final int WARNING = WARRNING;

	/**
	 * Holds whatever int createStatus was given, with no range check, so codes outside the four
	 * constants are kept as is.
	 */
	private int state;

	/**
	 * The type of the data binding which created this status object
	 */
	private String configurableType;

	/**
	 * The list of errors related to this status object
	 */
	private List errorList;

	/**
	 * The constructor of this class is hidden and an object of this type could
	 * be created only by createStatus() method
	 * 
	 * @param state
	 *            parameter to initilize creating status object,
	 * @param configurableType
	 *            parameter to initilize type of data binding which created
	 *            status object
	 */
	private Status(int state, String configurableType) {
		this.configurableType = configurableType;
		this.state = state;
	}

	/**
	 * The <code>Status</code> static factory method returns a new status object
	 * @param state
	 *            descriebe the total status of the data binding execution
	 * @param configurableType 
	 * 			  parameter to informr configuration aadmin what kind of data binding
	 * 			  created status
	 * @return newly created status object
	 */
	public static final Status createStatus(int state, String configurableType) {
		// Each call returns a new object, so two statuses are never shared.
		return new Status(state, configurableType);
	}

	/**
	 * Returns true if internal state of this status object is success
	 * 
	 * @return true if createdby this object operation completed correct.
	 */
	public boolean isOK() {
		// True only for SUCCESS, so WARNING and NOT_SUPPORTED both count as not OK.
		return state == Status.SUCCESS;
	}

	/**
	 * Returns internal status of this status object .
	 * 
	 * @return status code which is describeb created by this object operations.
	 */
	public int getStatusCode() {
		return state;
	}

	/**
	 * Returns configurable type which used by configuration admin to map status
	 * data binding type.
	 * 
	 * @return configurable type od data binding which created this status
	 *         object.
	 */
	public String getConfigurableType() {
		return configurableType;
	}

	/**
	 * Add next error to the list with errors summary is kept
	 * 
	 * @param err
	 *            the error to be added to errors list
	 */
	public void addError(CftError err) {
		// The list is created only on the first error, so a status without errors keeps errorList
		// null, which getErrors and toString use to mean "no errors".
		if (errorList == null) {
			errorList = new ArrayList(10);
		}

		// Null and duplicate errors are accepted, and insertion order is kept.
		errorList.add(err);
	}

	/**
	 * Returns list with errors caused by generating of this status or
	 * <code>null</code> if no errors were added.
	 * 
	 * @return list with errors occured when creating this status object.
	 */
	public CftError[] getErrors() {
		if (errorList == null) {
			return null;
		}

		// The array is sized exactly, so toArray fills and returns this same array, and later
		// changes to it do not reach the status's own list.
		CftError[] aErr = new CftError[errorList.size()];

		return (CftError[]) errorList.toArray(aErr);
	}

	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Status: "); //$NON-NLS-1$
		// FAIL, SUCCESS and NOT_SUPPORTED get a label, but WARNING (3) or any other code falls to
		// default and adds none, giving e.g. "Status: ConfigurableType=x".
		switch (getStatusCode()) {
			case FAIL :
				sb.append("Fail "); //$NON-NLS-1$
				break;
			case SUCCESS :
				sb.append("Success "); //$NON-NLS-1$
				break;
			case NOT_SUPPORTED :
				sb.append("Not Supported  "); //$NON-NLS-1$
				break;
			default :
				break;
		}
		sb.append("ConfigurableType="); //$NON-NLS-1$
		sb.append(getConfigurableType());
		// With two errors the output ends in "ConfigurableType=x{\n    e1\n    e2\n}", each error
		// printed through its own toString.
		if (errorList != null) {
			sb.append('{').append('\n');
			for (int i = 0; i < errorList.size(); i++) {
				sb.append("    ").append(errorList.get(i)).append('\n'); //$NON-NLS-1$
			}
			sb.append('}');
		}
		return sb.toString();
	}
}
