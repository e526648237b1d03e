/*
 * Maps a language, optionally limited to one country, to a name returned by getMappedName once
 * matches accepts a language and country.
 */
package com.opera.bream;

import java.util.Locale;

class LanguageMapping {
	private String language;
	private String country;
	private String mappedName;
			
	public LanguageMapping(String language)
	{
		this(language, null, language);
	}
	
	public LanguageMapping(String language, String mappedName)
	{
		this(language, null, mappedName);
	}
	
	public LanguageMapping(String language, String country, String mappedName)
	{
		Locale locale = new Locale(language, "", "");
				
		this.language = locale.getLanguage();
		this.country = country;
		this.mappedName = mappedName;
	}
	
	public final String getMappedName() {
		return mappedName;
	}
	
	/**
	 * A null country accepts any country, so ("pt", null, "x") matches ("PT", "BR"), since Locale
	 * has lower-cased the stored language.
	 */
	public final boolean matches(String language, String country) {
		
		return this.language.equalsIgnoreCase(language) &&
			(this.country == null || this.country.equalsIgnoreCase(country));
	}
}
