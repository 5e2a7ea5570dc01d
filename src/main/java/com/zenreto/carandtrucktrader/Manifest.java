package com.zenreto.carandtrucktrader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest { 
    public final static class permission {
        /**
         * Permission name is the app package plus a fixed suffix.
         */
        public final static String C2D_MESSAGE = "com.zenreto.carandtrucktrader.permission.C2D_MESSAGE";
    }
}
