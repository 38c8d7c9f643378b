package com.projects.platguide;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Holds the app's own permission name, prefixed with its package name.
     */
    public static final class permission {
        public final static String C2D_MESSAGE="com.projects.platguide.permission.C2D_MESSAGE";;
    }
}
