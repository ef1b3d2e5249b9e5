package com.zooz.common.client.ecomm.beans;

/**
 * Stand-in for the card tokenisation SDK's billing address (not served by any registry): the app
 * sends none, so it has no members.
 */
public class Address {
}
