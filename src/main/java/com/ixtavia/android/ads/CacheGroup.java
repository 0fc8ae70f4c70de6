/*
 * Names the cache folders, lower-cased with Locale.US so that "Icon" becomes "icon" under any
 * default locale.
 */
package com.ixtavia.android.ads;

import java.util.Locale;

/**
 * Cache folders: Tinmoo is the root, the others lie below it.
 */
enum CacheGroup {
	Tinmoo, Icon, Banner;

	String getDirectoryName() {
		return name().toLowerCase(Locale.US);
	}
}
