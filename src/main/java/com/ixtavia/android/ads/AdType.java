/*
 * None means the server had no ad; show treats it like a failed request.
 */
package com.ixtavia.android.ads;

/**
 * The ad's kind, as the server names it in an ad's "type".
 */
enum AdType {
	None, Text, Image
}
