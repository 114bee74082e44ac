package com.rallaria.easycamsdk;

/**
 * Restoring the factory settings carries no values.
 */
public class ECRestoreToFactoryParam {
}
