package org.openwsman;

public class Client {
}
