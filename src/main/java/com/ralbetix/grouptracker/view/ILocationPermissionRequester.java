package com.ralbetix.grouptracker.view;

/**
 * BaseActivity checks for this with instanceof; there is nothing to implement.
 */
@SuppressWarnings({"EmptyMethod", "unused"})
public interface ILocationPermissionRequester {

    // Marks activities that request location permissions on start.
}
