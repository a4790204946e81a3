package com.valbetor.lps_asi.lib;

/**
 * The logged-in user that Settings holds.
 */
public class User {
}
