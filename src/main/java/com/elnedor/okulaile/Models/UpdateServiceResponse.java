/*
 * Update manifest body; its android entry is an untyped Map of maps.
 */
package com.elnedor.okulaile.Models;

import java.util.Map;

public class UpdateServiceResponse {
    // package id to a map holding "version" and "minversion"
    public Map android;
}
