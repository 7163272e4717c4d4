/*
 * Names the four fixed menu entries; the adapter uses each name as a section tag.
 */
package com.ralbetix.grouptracker.adapter;

public enum MenuItemType {
    Map,
    Invite,
    Leave,
    About
}
