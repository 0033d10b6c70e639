/* Stand-in for Amazon's in-app purchasing SDK: an item on sale (the stand-in has none). */
package com.amazon.inapp.purchasing;

/**
 * Empty here, unlike the SDK's Item, which carries a price, title and description.
 */
public class Item {
}
