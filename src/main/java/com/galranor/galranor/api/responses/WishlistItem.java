package com.galranor.galranor.api.responses;

/**
 * One gym of the user's wish list; the app only counts them.
 */
public class WishlistItem {
}
