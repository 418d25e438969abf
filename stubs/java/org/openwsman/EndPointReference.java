package org.openwsman;

public class EndPointReference {
}
