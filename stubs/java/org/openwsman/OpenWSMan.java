package org.openwsman;

public class OpenWSMan {
}
