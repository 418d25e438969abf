package org.openwsman;

public class XmlDoc {
}
