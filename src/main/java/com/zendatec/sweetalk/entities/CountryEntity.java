/*
 * Serializable holder for one country's code, name and icon, with public fields set directly.
 */
package com.zendatec.sweetalk.entities;

import java.io.Serializable;

public class CountryEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	public  String countryCode;
	public  String countryName;
	public  String countryIcon;
}
