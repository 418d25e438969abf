package org.openwsman;

public class ClientOptions {
}
