/*
 * Drive type of a shelf: solid-state or hard-disk drives.
 */
package com.pelvemex.platform.shelf.model;

public enum ShelfConfigType {

    SSD,

    HDD,

}
