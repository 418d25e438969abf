package org.openwsman;

public class Filter {
}
