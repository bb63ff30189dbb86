package com.bralevio.rc.core.data;

import java.io.Serializable;

/**
 * Implementations must be Serializable. getFormattedLongName() gives the text shown in lists.
 */
public interface GenericListItem extends Serializable {
	/** Returns the appropriate Text name of this object to be shown when listed */
	String getFormattedLongName();
}
