/*
 * Base for spinner items: subclasses supply an id and a display name, and equality compares ids
 * only.
 */
package com.valbetor.lps_asi.lib;

import androidx.annotation.Nullable;

public abstract class SpinObject{
	public abstract String getId();

	public abstract String getName();

	@Override
	public boolean equals(@Nullable Object obj){
		SpinObject another= (SpinObject)obj;
		return (another.getId().equals(this.getId()));

	}
}
