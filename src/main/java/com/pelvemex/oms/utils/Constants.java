package com.pelvemex.oms.utils;

public class Constants {
    // storage objects read per query page
    public static final int MAX_PAGE_SIZE = 1000;
}
